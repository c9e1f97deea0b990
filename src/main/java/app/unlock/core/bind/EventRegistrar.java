package app.unlock.core.bind;

/**
 * Interface API to register event callbacks.
 */
public interface EventRegistrar
{
    /**
     * Registers a callback for events of the given type.
     * @param eventSet Type of the events to register for.
     * @param callback Handler invoked for events of that type.
     */
    void register(Class eventSet, EventCallback callback);
}

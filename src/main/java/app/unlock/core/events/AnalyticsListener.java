package app.unlock.core.events;

import android.os.Bundle;

/**
 * Listener for events and values.
 */
public interface AnalyticsListener
{
    /**
     * Callback signaling an event with event parameters has occurred.
     *
     * @param category Category of the event.
     * @param key      Name of the event.
     * @param params   Parameters of the event.
     */
    void onEvent(String category, String key, Bundle params);


    /**
     * Callback signaling a value has been set.
     * @param category Category of the value.
     * @param key      Name of the value.
     * @param value    The value.
     */
    void onValue(String category, String key, Object value);
}

package app.unlock.core.provide;

/**
 * Supplies a value on request.
 */
public interface ValueSupplier
{
    /**
     * @return
     *  The supplied value.
     */
    Object get();
}

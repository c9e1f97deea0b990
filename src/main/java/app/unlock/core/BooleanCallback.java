package app.unlock.core;

/**
 * Callback interface receiving a boolean result.
 */
public interface BooleanCallback {
    /**
     * Invoked once with the outcome of the requested operation.
     */
    void onResult(boolean success);
}

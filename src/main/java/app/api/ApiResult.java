package app.api;

/**
 * The outcome of a server call: whether it succeeded, its data and its message.
 */
public final class ApiResult {
    public final boolean success;
    public final Object data;
    public final Object message;

    public ApiResult(boolean success, Object data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }
}

package manage.connection;

/**
 * Receives the outcome of an {@link NSURLConnection} request. The calls come from the thread that
 * runs the request.
 */
public interface NSURLConnectionReceiver {

    /**
     * The connection is open and no error status came back; the body follows.
     */
    void onStart();

    /**
     * The whole body of the answer.
     */
    void onSuccess(byte[] data);

    /**
     * The status code (or -1 / -2 when none could be read) and the error body or exception text.
     */
    void onFailure(int statusCode, String error);

    /**
     * The request ended without an error.
     */
    void onFinish();
}

/*
 * ClientRest delivers one outcome per call on its looper: the error, or one full-length progress
 * call followed by the data.
 */
package manage;

/**
 * Receives the outcome of a byte download started with ClientRest.createRequest. idCall is the
 * id given to the request.
 */
public interface InterfaceClientHttp {

    void clientAsyncDataError(String idCall, String error, int statusCode);

    void clientAsyncDataReady(String idCall, byte[] data);

    void clientAsyncDataProgress(String idCall, int progressBytes);
}

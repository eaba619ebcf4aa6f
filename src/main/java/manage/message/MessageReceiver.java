/*
 * Callback for anything listening to message names on MessageHandlerManager.
 */
package manage.message;

/**
 * Listener of the messages sent through MessageHandlerManager.
 */
public interface MessageReceiver {

    void messageReceived(Object sender, String name, Object param);
}

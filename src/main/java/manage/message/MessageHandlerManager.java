/*
 * Lazily created singleton that maps message names to lists of MessageReceiver. listenToMessage
 * and removeListener change the map under the instance lock. sendMessage copies the list under
 * that lock, then calls the receivers outside it in registration order. Lists emptied by
 * removeListener stay in the map.
 */
package manage.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide message bus: receivers listen to messages by name and every message reaches them
 * on the thread that sent it.
 */
public class MessageHandlerManager {

    private static MessageHandlerManager sharedManager;

    private final Map<String, List<MessageReceiver>> receivers = new HashMap<>();

    public static synchronized MessageHandlerManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new MessageHandlerManager();
        }
        return sharedManager;
    }

    /**
     * A receiver already listening to name is not added twice.
     */
    public synchronized void listenToMessage(String name, MessageReceiver receiver) {
        List<MessageReceiver> list = receivers.get(name);
        if (list == null) {
            list = new ArrayList<>();
            receivers.put(name, list);
        }
        // Duplicates are found with equals.
        if (!list.contains(receiver)) {
            list.add(receiver);
        }
    }

    /**
     * Delivers the message to every receiver of name before returning. The receivers are copied
     * first, so a receiver may stop listening while it handles the message.
     */
    public void sendMessage(String name, Object param, Object sender) {
        List<MessageReceiver> targets;
        synchronized (this) {
            List<MessageReceiver> list = receivers.get(name);
            if (list == null) {
                // An unknown name does nothing; param and sender are passed through untouched.
                return;
            }
            targets = new ArrayList<>(list);
        }
        for (MessageReceiver receiver : targets) {
            // Calls run outside the lock, so a receiver can send messages or listen from inside
            // messageReceived; a receiver added during delivery misses this message.
            receiver.messageReceived(sender, name, param);
        }
    }

    /**
     * Stops the receiver listening to every message.
     */
    public synchronized void removeListener(MessageReceiver receiver) {
        for (List<MessageReceiver> list : receivers.values()) {
            // remove drops only the first equal entry, which is enough because listenToMessage
            // never adds duplicates.
            list.remove(receiver);
        }
    }
}

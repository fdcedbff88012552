/*
 * Stand-in for the server that carries messages between a user's devices, which is not in this
 * code. The app's one message sender (DocEventSender) hands it each message with the id of the
 * device that sends it; it keeps them, in the order sent, for a run to read, and delivers each to
 * the other listening devices of the same user, never back to its sender.
 */
package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MessageRelay {
    /** One message as sent: the user whose devices get it, the sending device, its type or prefix, its payload. */
    public static final class Message {
        public final String user;
        public final String device;
        public final String type;
        public final String payload;

        Message(String user, String device, String type, String payload) {
            this.user = user;
            this.device = device;
            this.type = type;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return user + " " + device + " " + type + " " + payload;
        }
    }

    /** A listening device: it is handed each message that another device of its user sends. */
    public interface Listener {
        void onMessage(String type, String payload);
    }

    private static final List<Message> messages = new ArrayList<>();
    /** Each listener with the user and the device it listens as. */
    private static final Map<Listener, String[]> listeners = new LinkedHashMap<>();

    private MessageRelay() {
    }

    public static void send(String user, String device, String type, String payload) {
        List<Listener> receivers = new ArrayList<>();
        synchronized (MessageRelay.class) {
            messages.add(new Message(user, device, type, payload));
            for (Map.Entry<Listener, String[]> entry : listeners.entrySet()) {
                if (entry.getValue()[0].equals(user) && !entry.getValue()[1].equals(device)) {
                    receivers.add(entry.getKey());
                }
            }
        }
        for (Listener receiver : receivers) {
            receiver.onMessage(type, payload);
        }
    }

    /**
     * From now on the listener gets the messages the user's other devices send; a listener listens
     * as one device, so listening again replaces its earlier user and device. Answers the device's
     * token, made from the user and the device.
     */
    public static synchronized String listen(String user, String device, Listener listener) {
        listeners.put(listener, new String[] {user, device});
        return UUID.nameUUIDFromBytes((user + "/" + device).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The messages kept so far, oldest first. */
    public static synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    /** Forgets the messages kept and the listening devices. */
    public static synchronized void clear() {
        messages.clear();
        listeners.clear();
    }
}

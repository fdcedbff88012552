/*
 * Stand-in for the server that carries messages between a user's devices, which is not in this
 * code. The app's one message sender (DocEventSender) hands it each message; it keeps them, in
 * the order sent, for a run to read.
 */
package stub.server;

import java.util.ArrayList;
import java.util.List;

public final class MessageRelay {
    /** One message as sent: the user whose devices get it, its type or prefix, its payload. */
    public static final class Message {
        public final String user;
        public final String type;
        public final String payload;

        Message(String user, String type, String payload) {
            this.user = user;
            this.type = type;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return user + " " + type + " " + payload;
        }
    }

    private static final List<Message> messages = new ArrayList<>();

    private MessageRelay() {
    }

    public static synchronized void send(String user, String type, String payload) {
        messages.add(new Message(user, type, payload));
    }

    /** The messages kept so far, oldest first. */
    public static synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    public static synchronized void clear() {
        messages.clear();
    }
}

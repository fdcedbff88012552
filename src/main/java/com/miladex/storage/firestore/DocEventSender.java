package com.miladex.storage.firestore;

import com.miladex.base.AccountPrefs;
import com.miladex.base.FeatureFlags;
import com.miladex.eventbus.EventBus;
import com.miladex.message.MessageTypeMapper;
import com.miladex.remote.RemoteEvents;
import com.miladex.storage.UnreadTracker;
import com.miladex.util.Logger;

import stub.server.MessageRelay;

/**
 * The one message sender of the app. Each message is a type (or a prefix such as
 * "new_recording::") and a payload, e.g. "doc_update" with "devices/<id>"; it is handed to the
 * relay that carries it to the other devices of the signed-in user. Once listening, this device
 * gets the messages those devices send.
 */
public class DocEventSender {
    private static DocEventSender instance;

    /**
     * A new recording counts its unread whether or not a list is shown; then the message is
     * posted for the lists shown.
     */
    private final MessageRelay.Listener listener = new MessageRelay.Listener() {
        @Override
        public void onMessage(String type, String payload) {
            Logger.log("received message %s %s", type, payload);
            UnreadTracker.getInstance().onMessageReceived(type + payload);
            EventBus.post(new RemoteEvents.MessageReceived(type + payload));
        }
    };

    public static synchronized DocEventSender getInstance() {
        if (instance == null) {
            instance = new DocEventSender();
        }
        return instance;
    }

    private DocEventSender() {
    }

    public void send(String type, String payload) {
        Logger.log("send message %s %s", type, payload);
        MessageRelay.send(AccountPrefs.getUserId(), FeatureFlags.getUniqueId(), type, payload);
    }

    /**
     * Listens for the signed-in user under this device's id, and keeps the device token the relay
     * answers, which this device's document carries.
     */
    public void listen() {
        AccountPrefs.setDeviceToken(MessageRelay.listen(AccountPrefs.getUserId(), FeatureFlags.getUniqueId(), listener));
    }

    /**
     * A MessageTypeMapper event posted on the bus goes to the user's other devices, with its type
     * number as the message type.
     */
    public void onEventMainThread(MessageTypeMapper event) {
        send(Integer.toString(event.type), "devices/" + FeatureFlags.getUniqueId());
    }
}

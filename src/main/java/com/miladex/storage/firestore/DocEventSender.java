package com.miladex.storage.firestore;

import com.miladex.base.AccountPrefs;
import com.miladex.util.Logger;

import stub.server.MessageRelay;

/**
 * The one message sender of the app. Each message is a type (or a prefix such as
 * "new_recording::") and a payload, e.g. "doc_update" with "devices/<id>"; it is handed to the
 * relay that carries it to the other devices of the signed-in user.
 */
public class DocEventSender {
    private static DocEventSender instance;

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
        MessageRelay.send(AccountPrefs.getUserId(), type, payload);
    }
}

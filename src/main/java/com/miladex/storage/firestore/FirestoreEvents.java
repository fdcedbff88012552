package com.miladex.storage.firestore;

/**
 * Events about the user's device documents.
 */
public class FirestoreEvents {

    /**
     * Posted after another device's document has been put in DeviceDocStore's cache.
     */
    public static class DocumentsChanged {
        public DocumentsChanged() {
        }
    }
}

package com.miladex.remote;

/**
 * Events about the user's other devices.
 */
public class RemoteEvents {

    /**
     * Posted when a device (its document name is uid) has been removed from the user's devices.
     */
    public static class DeviceRemoved {
        public final String uid;

        public DeviceRemoved(String uid) {
            this.uid = uid;
        }
    }

    /**
     * Posted for each message another device of the user sent: its type (or prefix) followed by
     * its payload, e.g. "new_recording::<folder>&&&<ids>".
     */
    public static class MessageReceived {
        public final String message;

        public MessageReceived(String message) {
            this.message = message;
        }
    }
}

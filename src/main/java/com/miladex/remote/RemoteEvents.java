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
}

package com.miladex.storage;

import java.util.Map;

/**
 * Unread recording counts per folder, kept in UnreadPrefs' device map as decimal strings.
 */
public class UnreadTracker {
    private static UnreadTracker instance;

    public static UnreadTracker getInstance() {
        if (instance == null) {
            instance = new UnreadTracker();
        }
        return instance;
    }

    /**
     * 0 for a folder with no entry or an entry that is not a number.
     */
    public int getUnreadCount(String folder) {
        String value = UnreadPrefs.getDeviceUnreadMap().get(folder);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Adds one unread recording to the folder and notes the time in the last-unread map.
     */
    public void addUnread(String folder) {
        Map<String, String> unread = UnreadPrefs.getDeviceUnreadMap();
        Map<String, String> times = UnreadPrefs.getLastUnreadTime();
        unread.put(folder, Integer.toString(getUnreadCount(folder) + 1));
        times.put(folder, Long.toString(System.currentTimeMillis()));
        UnreadPrefs.saveDeviceUnreadMaps(unread, times);
    }

    /**
     * A message of a new recording, "<prefix><folder>&&&<ids>" with the prefix of the video or the
     * location lists, adds one unread to its folder.
     */
    public void onMessageReceived(String message) {
        for (String prefix : new String[] {"new_recording::", "new_loc_recording::"}) {
            if (message.startsWith(prefix)) {
                String body = message.substring(prefix.length());
                int split = body.indexOf("&&&");
                addUnread(split < 0 ? body : body.substring(0, split));
            }
        }
    }

    /**
     * The folder's list was opened: none of its recordings is unread.
     */
    public void clearUnread(String folder) {
        Map<String, String> unread = UnreadPrefs.getDeviceUnreadMap();
        unread.remove(folder);
        UnreadPrefs.saveDeviceUnreadMaps(unread, UnreadPrefs.getLastUnreadTime());
    }
}

/*
 * Maps a message's type number to its display name: newtype n names TYPES[n], so 5 gives "Battery
 * low".
 */
package com.miladex.base;

/**
 * The names of the stored message types. A message's newtype is an index into getTypes().
 */
public class MessageTypes {

    /**
     * The position of each entry is its meaning. Inserting or reordering entries shifts every
     * stored index after the change. Valid indices run from 0 to 17.
     */
    private static final String[] TYPES = {
            "Other",                        // 0
            "Location",                     // 1
            "Arrived at place",             // 2
            "Phone unlocked",               // 3
            "Left place",                   // 4
            "Battery low",                  // 5
            "Charging",                     // 6
            "Unplugged",                    // 7
            "Power saving",                 // 8
            "New recording",                // 9
            "Recording deleted",            // 10
            "New location recording",       // 11
            "Location recording deleted",   // 12
            "Notification",                 // 13
            "Device added",                 // 14
            "Device removed",               // 15
            "Wrong PIN entered",            // 16
            "App locked"                    // 17
    };

    public static String[] getTypes() {
        // The array itself is returned, so a caller that writes into it changes the names for
        // every caller.
        return TYPES;
    }
}

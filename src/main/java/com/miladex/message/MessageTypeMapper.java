package com.miladex.message;

/**
 * A message type. Posted on the event bus as an event whose type is the message to report (an
 * index into MessageTypes.getTypes()), and the converter from the type numbers that messages were
 * stored with before schema 12 to those indexes.
 */
public class MessageTypeMapper {

    /**
     * Index = a type number stored before schema 12, value = the index into MessageTypes.getTypes().
     * Old numbers: 0 other, 1 location, 2 arrived at place, 3 left place, 4 battery low,
     * 5 charging, 6 unplugged, 7 new recording, 8 recording deleted, 9 notification.
     */
    private static final int[] OLD_TO_NEW = {0, 1, 2, 4, 5, 6, 7, 9, 10, 13};

    public int type;

    public MessageTypeMapper(int type) {
        this.type = type;
    }

    /**
     * The current type of a message stored with the old type number; an unknown number is "Other"
     * (0).
     */
    public static int convert(int oldType) {
        if (oldType >= 0 && oldType < OLD_TO_NEW.length) {
            return OLD_TO_NEW[oldType];
        }
        return 0;
    }
}

package com.miladex.event;

/**
 * Posted by PermissionUtils.postNonPersonalEvent. type is 0 to 5 for the keys np_d, np_md,
 * np_sd, np_c, np_lh and np_l, and -1 for an unknown key.
 */
public class NonPersonalEvent {
    public int type;

    public NonPersonalEvent(int type) {
        this.type = type;
    }
}

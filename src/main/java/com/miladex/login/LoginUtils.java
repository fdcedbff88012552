package com.miladex.login;

import com.miladex.base.AccountPrefs;

/**
 * The signed-in user's login name and id, as folder names and messages use them.
 */
public class LoginUtils {

    public static String getUserEmail() {
        return AccountPrefs.getUsername();
    }

    public static String getUserId() {
        return getUserId(AccountPrefs.getUserId());
    }

    /** The id as a name: empty when there is none. */
    public static String getUserId(String userId) {
        return userId == null ? "" : userId;
    }
}

package com.miladex.net;

import android.text.TextUtils;

import com.miladex.base.AccountPrefs;
import com.miladex.util.Logger;

/**
 * Keeps the stored Drive access token honest: a token the server refused (HTTP 401) is cleared,
 * so no further request goes out with it and the cloud managers do not start until a new token
 * is stored. Signing in is not part of this app's code.
 */
public class AuthManager {

    private static AuthManager instance;

    public static synchronized AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    /**
     * refusedToken is the token the server refused; null means the stored one. A token stored
     * since the refused request went out is kept.
     */
    public void handleUnauthorized(String refusedToken) {
        String storedToken = AccountPrefs.getAccessToken();
        if (TextUtils.isEmpty(storedToken)) {
            return;
        }
        if (refusedToken == null || refusedToken.equals(storedToken)) {
            Logger.info("Auth", "access token refused, cleared");
            AccountPrefs.setAccessToken(null);
        }
    }
}

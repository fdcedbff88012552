package com.miladex.billing;

/**
 * Whether in-app billing can be used. The billing stand-in has no store, so it is unsupported.
 */
public class BillingSupport {
    private static BillingSupport instance;

    public static synchronized BillingSupport getInstance() {
        if (instance == null) {
            instance = new BillingSupport();
        }
        return instance;
    }

    public boolean isBillingSupported() {
        return false;
    }
}

package com.miladex.billing;

/**
 * The user's plan and purchased features. There is no store on this host: the billing stand-in
 * answers unpaid (plan 0, level 0, nothing purchased, no feature). Only a test's own call to the
 * ForTest setters gives a plan or a feature.
 */
public class BillingManager {
    private static BillingManager instance;

    private int plan = 0;
    private int planLevel = 0;
    private String feature = null;

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    public int getPlan() {
        return plan;
    }

    public int getPlanLevel() {
        return planLevel;
    }

    /** A purchased item is the feature it unlocks, e.g. "c_hd". */
    public boolean isPurchased(String sku) {
        return hasFeature(sku);
    }

    public boolean hasFeature(String feature) {
        return feature != null && feature.equals(this.feature);
    }

    /** For tests only. */
    public void setPlanForTest(int plan, int planLevel) {
        this.plan = plan;
        this.planLevel = planLevel;
    }

    /** For tests only; null takes the feature away again. */
    public void setFeatureForTest(String feature) {
        this.feature = feature;
    }
}

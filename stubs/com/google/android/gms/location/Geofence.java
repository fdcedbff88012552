/*
 * Stand-in for Google Play services' Geofence: a circular region with a request id and the
 * transitions (enter, exit) that it watches.
 */
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    int getTransitionTypes();

    final class Builder {

        private String requestId;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /**
         * Ignores the region, and build never asks for one, unlike Play services, whose build
         * throws when no region or expiration was set.
         */
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            if (requestId == null || transitionTypes == 0) {
                throw new IllegalArgumentException("request id and transition types are required");
            }
            final String id = requestId;
            final int types = transitionTypes;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }

                @Override
                public int getTransitionTypes() {
                    return types;
                }
            };
        }
    }
}

// Stand-in for Google Play services' Nearby Strategy: no Play services app exists here; the in-process
// bus reaches every client of this process, so the strategy is only kept.
package com.google.android.gms.nearby.messages;

public class Strategy {

    public static final int DISTANCE_TYPE_EARSHOT = 1;

    private final int ttlSeconds;
    private final int distanceType;

    private Strategy(int ttlSeconds, int distanceType) {
        this.ttlSeconds = ttlSeconds;
        this.distanceType = distanceType;
    }

    public static class Builder {
        private int ttlSeconds;
        private int distanceType;

        public Builder setTtlSeconds(int ttlSeconds) {
            this.ttlSeconds = ttlSeconds;
            return this;
        }

        public Builder setDistanceType(int distanceType) {
            this.distanceType = distanceType;
            return this;
        }

        public Strategy build() {
            return new Strategy(ttlSeconds, distanceType);
        }
    }
}

// Stand-in for Google Play services' Nearby SubscribeOptions: no Play services app exists here; the
// in-process bus reaches every client of this process, so the options are only kept.
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {

    private final Strategy strategy;
    private final SubscribeCallback callback;

    private SubscribeOptions(Strategy strategy, SubscribeCallback callback) {
        this.strategy = strategy;
        this.callback = callback;
    }

    public static class Builder {
        private Strategy strategy;
        private SubscribeCallback callback;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder setCallback(SubscribeCallback callback) {
            this.callback = callback;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(strategy, callback);
        }
    }
}

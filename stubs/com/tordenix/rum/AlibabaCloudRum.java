/*
 * Stand-in for the RUM SDK's entry point (the SDK is not served): a builder that keeps its
 * settings; start marks the SDK started for that context's app. It sends nothing anywhere.
 */
package com.tordenix.rum;

import android.content.Context;

public final class AlibabaCloudRum {
    public enum Env { PRE, DAILY, PROD }

    private static volatile Builder started;

    private AlibabaCloudRum() {}

    public static Builder withServiceId(String serviceId) {
        return new Builder(serviceId);
    }

    /** The settings the SDK was started with, or null before start. */
    public static Builder startedWith() {
        return started;
    }

    public static final class Builder {
        public final String serviceId;
        public String workspace;
        public String endpoint;
        public Env environment = Env.PROD;
        public String deviceId;

        private Builder(String serviceId) {
            this.serviceId = serviceId;
        }

        public Builder withWorkspace(String workspace) {
            this.workspace = workspace;
            return this;
        }

        public Builder withEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder withEnvironment(Env environment) {
            this.environment = environment;
            return this;
        }

        public Builder withDeviceID(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public void start(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context is null");
            }
            started = this;
        }
    }
}

// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;

/** SDK settings given to TTAdSdk.init. */
public final class TTAdConfig {
    String appId;
    String appName;
    boolean useMediation;
    boolean supportMultiProcess;
    TTCustomController customController;
    MediationConfig mediationConfig;

    private TTAdConfig() {
    }

    public static final class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) { config.appId = appId; return this; }

        public Builder appName(String appName) { config.appName = appName; return this; }

        public Builder useMediation(boolean useMediation) { config.useMediation = useMediation; return this; }

        public Builder supportMultiProcess(boolean support) { config.supportMultiProcess = support; return this; }

        public Builder customController(TTCustomController controller) {
            config.customController = controller;
            return this;
        }

        public Builder setMediationConfig(MediationConfig mediationConfig) {
            config.mediationConfig = mediationConfig;
            return this;
        }

        /**
         * Only these six settings are kept; the SDK's builder takes more, such as debug, and here
         * they are only stored by init.
         */
        public TTAdConfig build() { return config; }
    }
}

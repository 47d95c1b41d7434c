// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk.mediation.init;

import org.json.JSONObject;

/** Mediation settings of TTAdConfig. */
public final class MediationConfig {
    JSONObject customLocalConfig;

    private MediationConfig() {
    }

    public static final class Builder {
        private final MediationConfig config = new MediationConfig();

        public Builder setCustomLocalConfig(JSONObject localConfig) { config.customLocalConfig = localConfig; return this; }

        public MediationConfig build() { return config; }
    }
}

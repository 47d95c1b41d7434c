// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk.mediation.ad;

import java.util.HashMap;
import java.util.Map;

/** Mediation options of an AdSlot. */
public final class MediationAdSlot {
    final Map<String, Object> extras = new HashMap<>();
    boolean splashShakeButton = true;

    private MediationAdSlot() {
    }

    public static final class Builder {
        private final MediationAdSlot slot = new MediationAdSlot();

        public Builder setExtraObject(String key, Object value) { slot.extras.put(key, value); return this; }

        public Builder setSplashShakeButton(boolean show) { slot.splashShakeButton = show; return this; }

        public MediationAdSlot build() { return slot; }
    }
}

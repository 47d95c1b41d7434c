// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk.mediation.manager;

/** An ad's mediation side: its shown ecpm, and its release. */
public interface MediationBaseManager {
    MediationAdEcpmInfo getShowEcpm();

    /** Releases the ad: its placeholder view leaves its parent and no listener is called again. */
    void destroy();
}

// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk.mediation.manager;

/** Mediation side of a feed ad. */
public interface MediationNativeManager extends MediationBaseManager {
    boolean isExpress();
}

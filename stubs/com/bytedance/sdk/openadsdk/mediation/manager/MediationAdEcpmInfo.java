// Stand-in for the GroMore/CSJ ad SDK (ad services are not rebuilt).
package com.bytedance.sdk.openadsdk.mediation.manager;

/** The ecpm an ad was shown at. */
public interface MediationAdEcpmInfo {
    /** A numeric string, such as "120.50". */
    String getEcpm();
}

/*
 * Stand-in for the ad SDK's MoPubErrorCode (the SDK is served by no registry here). There is no
 * ad network, so the only answer is NO_FILL.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}

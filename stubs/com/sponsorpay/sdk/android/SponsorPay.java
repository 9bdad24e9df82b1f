/*
 * A plain stand-in for the SponsorPay SDK's entry point, an ad service that no registry serves.
 * It only checks the appId it is started with; it talks to no ad server.
 */
package com.sponsorpay.sdk.android;

import android.content.Context;
import android.text.TextUtils;

/**
 * Ignores every argument of start but appId, throwing only when it is null or empty.
 */
public class SponsorPay {

    /**
     * @throws IllegalArgumentException for an empty appId.
     */
    public static void start(String appId, String userId, String securityToken, Context context) {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("SponsorPay needs an appId.");
        }
    }
}

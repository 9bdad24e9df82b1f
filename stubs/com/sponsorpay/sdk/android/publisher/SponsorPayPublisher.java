/*
 * A plain stand-in for the SponsorPay SDK's publisher API, an ad service that no registry serves.
 * It builds the offer-wall Intent; no offer wall is shown.
 */
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Only builds the Intent; setPackage limits it to the calling app, so nothing opens unless an
 * activity there handles ACTION_OFFER_WALL.
 */
public class SponsorPayPublisher {

    public static final String ACTION_OFFER_WALL = "com.sponsorpay.sdk.android.OFFER_WALL";
    public static final String EXTRA_CURRENCY_NAME = "currencyName";
    public static final String EXTRA_PARAMS = "params";

    public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen,
                                                       String currencyName, HashMap<String, String> params) {
        Intent intent = new Intent(ACTION_OFFER_WALL);
        intent.setPackage(context.getPackageName());
        intent.putExtra("shouldStayOpen", shouldStayOpen);
        intent.putExtra(EXTRA_CURRENCY_NAME, currencyName);
        intent.putExtra(EXTRA_PARAMS, params);
        return intent;
    }
}

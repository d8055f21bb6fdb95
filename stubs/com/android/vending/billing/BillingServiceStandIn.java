/*
 * Stand-in for the Play Store's billing service, which is not rebuilt here. Bound in its place,
 * it answers every purchase as unpaid (RESPONSE_CODE 3, billing unavailable); only a test's own
 * call to answer() makes it say anything else.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private int responseCode = 3;
    private PendingIntent buyIntent;

    public void answer(int responseCode, PendingIntent buyIntent) {
        this.responseCode = responseCode;
        this.buyIntent = buyIntent;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        answer.putParcelable("BUY_INTENT", buyIntent);
        return answer;
    }
}

/*
 * Stand-in for Google Play's billing service, which this host does not have. It answers unpaid:
 * v3 "inapp" billing is supported, the catalogue holds ads_removal with its price, and the list
 * of owned purchases starts empty. The buy intent leads to Play's purchase screen, which this host
 * does not have either, so nothing here ever adds a purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_ALREADY_OWNED = 7,
            ITEM_NOT_OWNED = 8;

    private final Context context;
    /** sku to price */
    private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
    /** owned purchases: purchase token to sku */
    final Map<String, String> owned = new LinkedHashMap<String, String>();

    public InAppBillingService(Context context) {
        this.context = context;
        catalogue.put("ads_removal", "$1.99");
    }

    private static Bundle result(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(String.format("{\"productId\":\"%s\",\"type\":\"%s\",\"price\":\"%s\"}",
                        sku, type, catalogue.get(sku)));
            }
        }
        Bundle b = result(OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (owned.containsValue(sku)) {
            return result(ITEM_ALREADY_OWNED);
        }
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("sku", sku);
        Bundle b = result(OK);
        b.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        for (Map.Entry<String, String> p : owned.entrySet()) {
            skus.add(p.getValue());
            data.add(String.format("{\"productId\":\"%s\",\"purchaseToken\":\"%s\"}",
                    p.getValue(), p.getKey()));
        }
        Bundle b = result(OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}

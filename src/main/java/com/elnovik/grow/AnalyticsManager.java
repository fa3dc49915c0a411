/*
 * Writes analytics events and revenues only to the Android log, at info level under the Analytics
 * tag, one line per call.
 */
package com.elnovik.grow;

import com.elnovik.utilities.LogUtils;

/**
 * Records analytics events and revenues in the log.
 */
public class AnalyticsManager {
    private static final String TAG = "Analytics";

    public static void log(String event, EventParameter[] parameters) {
        StringBuilder b = new StringBuilder(event);
        for (EventParameter p : parameters) {
            // Each parameter adds ", name: value", so event "buy" with sku=x logs "buy, sku: x";
            // an empty array logs the event name alone.
            b.append(", ").append(p.name).append(": ").append(p.value);
        }
        LogUtils.LOGI(TAG, b.toString());
    }

    public static void logRevenue(String productId, String price) {
        LogUtils.LOGI(TAG, "Revenue " + productId + ", price: " + price);
    }
}

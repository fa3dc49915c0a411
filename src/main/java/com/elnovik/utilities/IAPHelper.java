/*
 * Reports whether in-app ads should be shown and sells their removal, by combining a server-side
 * free trial with Google Play in-app billing. bindIAB binds to the billing service and checks
 * billing v3 support; when it connects and a listener is set, init runs on a worker thread. There,
 * init rebuilds mData from a trial check against an HTTP server and a purchase check against the
 * billing service, then reports to the listener on the main thread. The started_trial and on_trial
 * preferences persist the trial state between runs and decide whether the server is asked again.
 * Methods that call mService need a connected bindIAB first, and unbindIAB ends the helper for
 * good.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.elnovik.grow.AnalyticsManager;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use to allow user purchases item in app. The default item is "ads_removal"
 * Sku id in Google Play developer console.
 */
public class IAPHelper {
    public static String TAG = IAPHelper.class.getCanonicalName();
    /**
     * The two string conversions take getDeviceId() and then getProductId(), in that order, as the
     * last two path segments.
     */
    private String URL_FMT = "http://iap.example/api/android/check_trial/%1s/%2s";

    // IAB consants
    public static final String AD_REMOVAL_SKU = "ads_removal";
    /**
     * Response codes returned in the RESPONSE_CODE field of billing service bundles; 7 means the
     * SKU is already owned.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String TEST_SKU = "android.test.purchased";

    // Custom constants
    public final static int IABHELPER_OK = 1000;
    /**
     * The value passed to onError in every failure path here.
     */
    public final static int IABHELPER_ERROR = -1000;

    /**
     * Null until the first init runs; each init replaces it with a fresh instance before filling
     * it.
     */
    private IABData mData;
    private Context mCon;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * firstTrialRequest makes checkTrial query the server even when on_trial is false, and makes a
     * successful init broadcast the trial-started event.
     */
    private boolean isIABSetupDone, isDestroyed, firstTrialRequest;
    /**
     * Timing marks used only for log messages.
     */
    private long start, end;
    private IABEventListener mListener;

    /**
     * onConnected fires after init succeeds. onError fires when binding, the v3 support check, or
     * init fails.
     */
    public static interface IABEventListener {
        public void onConnected();

        public void onError(int error);
    }

    /**
     * Filled in two ways: Gson parses the server reply into it by field name, and checkPurchase
     * sets purchasedRemoval and adRemovalPrice. trialEndDate is compared with
     * System.currentTimeMillis, so it is in epoch milliseconds.
     */
    public static class IABData {
        public boolean isInTrial;
        public long timeToExpiration;
        public long trialEndDate;
        public boolean purchasedRemoval;
        public String adRemovalPrice;

        @Override
        public String toString() {
            // Used for logging; adRemovalPrice is left out.
            StringBuilder b = new StringBuilder();
            b.append("trail ").append(isInTrial).append("\n")
             .append("timeToExpiration ").append(timeToExpiration).append("\n")
             .append("trialEndDate ").append(trialEndDate).append("\n")
             .append("purchsedRemoval ").append(purchasedRemoval);
            return b.toString();
        }
    }

    /**
     * With no listener, the connection callback never calls init. mData then stays null until
     * beginTrial, consumePurchase or onAdRemovalPurchased runs init, so showAds returns false in
     * the meantime.
     */
    public IAPHelper(Activity c) {
        this(c, null);
    }

    public IAPHelper(Context c, IABEventListener l) {
        // Keeps the application context instead of the activity; it is used for binding, package
        // lookups, preferences-free queries and local broadcasts.
        mCon = c.getApplicationContext();
        mListener = l;
    }

    /**
     * Purchase ads removal
     * 
     * @param ac the activity that receives the purchase result
     */
    public void purchaseAdRemoval(Activity ac) {
        try {
            // Needs mService from a connected bindIAB. The bundle's RESPONSE_CODE decides the
            // branch.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mCon.getPackageName(), AD_REMOVAL_SKU,
                    ITEM_TYPE_INAPP, null);
            int resCode = buyIntentBundle.getInt("RESPONSE_CODE");
            if (resCode == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null) {
                    // Request code 1001 comes back to the activity's onActivityResult along with
                    // the purchase result.
                    ac.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), 0, 0, 0);
                }
            } else if (resCode == RESULT_ITEM_ALREADY_OWNED) {
                // The already-owned case is only logged, and any other response code is ignored.
                LogUtils.LOGW(TAG, " item already owned!");
            }

        } catch (IntentSender.SendIntentException | RemoteException e) {
            e.printStackTrace();
        }
    }

    private void init() {
        LogUtils.LOGI(TAG, "Init");
        // doInBackground runs on a worker thread, so both checks can block on network and IPC.
        // onPostExecute then runs on the main thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // reset the state
                mData = new IABData();

                // check trial and ad removal status
                boolean f1 = checkTrial();
                // Both checks always run, since each result is stored before the combination. init
                // succeeds only if both return true.
                boolean f2 = checkPurchase();

                end = System.currentTimeMillis();
                // start is set only in bindIAB, so for later init calls this figure also covers
                // the time since binding.
                LogUtils.LOGI(TAG, String.format("total init took %d ms", end - start));
                return f2 && f1;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    LogUtils.LOGI(TAG, "doneQuery, " + mData.toString());
                    // Without a listener the method returns early, so the trial-started broadcast
                    // is sent only when a listener exists.
                    if (mListener == null) {
                        return;
                    }
                    mListener.onConnected();
                    if (firstTrialRequest) {
                        broadcastEvent("EVENT_IAB_TRIAL_STARTED");
                    }
                } else if (mListener != null) {
                    mListener.onError(IABHELPER_ERROR);
                }
                super.onPostExecute(result);

            }
        }.execute();
    }

    public boolean onTrial() {
        // Written after each successful server check, so it holds the last trial state the server
        // confirmed.
        return SharedPreference.readBoolean("on_trial", false);
    }

    public boolean showAds() {
        // False while mData is null. Otherwise true only when the user is neither in a trial nor
        // has bought removal.
        return mData != null && !mData.isInTrial && !mData.purchasedRemoval;
    }

    public boolean purchasedAdRemoval() {
        return mData != null && mData.purchasedRemoval;
    }

    public String getDeviceId() {
        // The Android ID serves as the device key in the trial URL.
        return Settings.Secure.getString(mCon.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getProductId() {
        // For example, the package com.foo.app gives com.foo.app.ads.
        return mCon.getPackageName() + ".ads";
    }

    public boolean startedTrial() {
        return SharedPreference.readBoolean("started_trial", false);
    }

    /**
     * Returns true when no trial was started, and also when a trial was started but on_trial is
     * false and this is not the first request; in both cases isInTrial is false. Otherwise it
     * queries the server and returns false on a non-2xx reply or any exception.
     */
    private boolean checkTrial() {
        boolean f = true;
        if (startedTrial()) {
            if (onTrial() || firstTrialRequest) {
                // query the server for the current trial state
                String url = String.format(URL_FMT, getDeviceId(), getProductId());
                // The call below uses the blocking execute, which is allowed because checkTrial
                // runs only from init's worker thread.
                OkHttpClient client = new OkHttpClient();

                // basic auth
                client.setAuthenticator(new Authenticator() {

                    @Override
                    public Request authenticate(Proxy proxy, Response response) throws IOException {
                        // OkHttp calls this after an authentication challenge and resends the
                        // request with a Basic Authorization header.
                        final String basicAuth = Credentials.basic("YOUR_USERNAME", "YOUR_PASSWORD");
                        return response.request().newBuilder().header("Authorization", basicAuth)
                                .build();
                    }

                    @Override
                    public Request authenticateProxy(Proxy proxy, Response response)
                            throws IOException {
                        return null;
                    }
                });

                Request request = new Request.Builder().url(url).build();

                try {
                    Response response = client.newCall(request).execute();
                    // isSuccessful means a 2xx status; any other status makes checkTrial report
                    // failure.
                    if (response.isSuccessful()) {
                        Gson g = new Gson();
                        String responseStr = response.body().string();
                        // JSON keys that are missing leave defaults. A reply without trialEndDate
                        // gives 0, so the check below sets isInTrial to false.
                        IABData data = g.fromJson(responseStr, IABData.class);
                        mData.isInTrial = data.isInTrial;
                        mData.timeToExpiration = data.timeToExpiration;
                        mData.trialEndDate = data.trialEndDate;
                        // For example, with trialEndDate 1000 and curtime 1500 the trial counts as
                        // over, on_trial becomes false, and later inits skip the server unless
                        // firstTrialRequest is set.
                        long curtime = System.currentTimeMillis();
                        // check if trial has exceeded
                        if (curtime >= mData.trialEndDate) {
                            // reset the trial state
                            mData.isInTrial = false;
                        }
                        SharedPreference.writeBoolean("on_trial", mData.isInTrial);
                    } else {
                        // http error, report failure
                        f = false;
                    }
                } catch (Exception e) {
                    // fallback on error
                    e.printStackTrace();
                    f = false;
                }
            } else {
                // trial is over
                mData.isInTrial = false;
            }
        } else {
            // user hasn't started a trial yet so skip
            mData.isInTrial = false;
            f = true;
        }
        return f;
    }

    /**
     * consume all the previously successful purchases
     */
    public void consumePurchase() {
        // Consumes every owned in-app purchase by its purchaseToken, so the items can be bought
        // again. A malformed purchase JSON skips only that item.
        try {
            Bundle ownedItems = mService.getPurchases(3, mCon.getPackageName(), ITEM_TYPE_INAPP,
                    null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                ArrayList<String> purchaseDataList = ownedItems
                        .getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                if (purchaseDataList != null && !purchaseDataList.isEmpty()) {
                    for (String purchaseData : purchaseDataList) {
                        // consume these purchases
                        try {
                            JSONObject pd = new JSONObject(purchaseData);
                            String token = pd.getString("purchaseToken");
                            mService.consumePurchase(3, mCon.getPackageName(), token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Runs even if the query failed, so mData is rebuilt from whatever ownership remains.
        init();
    }

    private boolean checkPurchase() {
        // Returns false on any exception, including a JSON error in the price loop, which also
        // skips the ownership scan. A non-OK getPurchases code still returns true, with
        // purchasedRemoval left false.
        boolean f = true;
        // check if the user has purchase ad removal in the past
        try {
            Bundle ownedItems = mService.getPurchases(3, mCon.getPackageName(), ITEM_TYPE_INAPP,
                    null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // 1. get all the skus
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add(AD_REMOVAL_SKU);
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                Bundle skuDetails = mService.getSkuDetails(3, mCon.getPackageName(),
                        ITEM_TYPE_INAPP, querySkus);
                int skuDetailResponse = skuDetails.getInt("RESPONSE_CODE");
                if (skuDetailResponse == BILLING_RESPONSE_RESULT_OK) {
                    // Each entry is a JSON string holding productId and the price as a formatted
                    // string.
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (responseList != null) {
                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            if (sku.equals(AD_REMOVAL_SKU)) {
                                mData.adRemovalPrice = price;
                            }
                        }
                    }
                }

                // 2. get all the purchaces
                ArrayList<String> ownedSkus = ownedItems
                        .getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
                // Any owned SKU equal to ads_removal sets the flag. A null or empty list sets it
                // to false.
                if (ownedSkus != null && !ownedSkus.isEmpty()) {
                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        String sku = ownedSkus.get(i);
                        if (!TextUtils.isEmpty(sku)) {
                            if (sku.equals(AD_REMOVAL_SKU)) {
                                mData.purchasedRemoval = true;
                            }
                        }
                    }
                } else {
                    mData.purchasedRemoval = false;
                }
            } else {
                f = true;
            }
        } catch (Exception e) {
            f = false;
        }

        return f;
    }

    public void beginTrial() {
        // Persisting started_trial makes every later checkTrial go past the not-started branch.
        SharedPreference.writeBoolean("started_trial", true);
        firstTrialRequest = true;
        // perform another query to get trial id
        init();
    }

    public long getTrialEndDate() {
        // Needs init to have created mData first.
        return mData.trialEndDate;
    }

    public String getAdsRemovalPrice() {
        if (mData != null && mData.adRemovalPrice != null) {
            return mData.adRemovalPrice;
        }
        // Used when no price has been loaded yet, such as before init finishes or after the SKU
        // details query fails.
        return "3";
    }

    public void onAdRemovalPurchased() {
        // update the trial info
        init();
        // init only starts the refresh, so the broadcast and revenue log run right away on the
        // calling thread.
        broadcastEvent("EVENT_AD_REMOVAL_PURCHASED");
        AnalyticsManager.logRevenue(AD_REMOVAL_SKU, getAdsRemovalPrice());
    }

    /**
     * bind to IAB and perform initial query
     */
    public void bindIAB() {
        // Recorded before the guard, so init's log timing starts at this call.
        start = System.currentTimeMillis();
        // Throws after unbindIAB, or once a connection has passed the v3 support check.
        if (isDestroyed || isIABSetupDone) {
            throw new IllegalStateException("IAB helper is already set up or destryoed");
        }
        LogUtils.LOGI(TAG, "Starting in-app billing setup.");

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtils.LOGI(TAG, "Billing service disconnected.");
                // Methods that use mService need a new connection after this.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Ignores a connection that arrives after unbindIAB.
                if (isDestroyed) {
                    return;
                }

                LogUtils.LOGI(TAG, "Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mCon.getPackageName();
                try {
                    // check for in-app billing v3 support
                    int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        if (mListener != null) {
                            mListener.onError(IABHELPER_ERROR);
                        }
                        return;
                    }
                } catch (RemoteException e) {
                    if (mListener != null) {
                        mListener.onError(IABHELPER_ERROR);
                    }
                    e.printStackTrace();
                    return;
                }
                isIABSetupDone = true;

                // Without a listener the helper is marked set up, but no initial query is made.
                if (mListener != null) {
                    end = System.currentTimeMillis();
                    LogUtils.LOGI(TAG, String.format("binding took %d ms", end - start));
                    init();
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Android 5.0 and later reject binding to a service through an implicit intent, so the
        // intent names the Play Store package.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> intentServices = mCon.getPackageManager().queryIntentServices(
                serviceIntent, 0);
        // Binds only when the Play Store's billing service resolves; otherwise the listener gets
        // an error.
        if (intentServices != null && !intentServices.isEmpty()) {
            mCon.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            if (mListener != null) {
                mListener.onError(IABHELPER_ERROR);
            }
        }
    }

    public void unbindIAB() {
        if (mServiceConn != null) {
            LogUtils.LOGI(TAG, "Unbinding from service.");
            if (mCon != null) {
                mCon.unbindService(mServiceConn);
            }
        }
        // Makes bindIAB throw from now on and makes a late onServiceConnected return early.
        // Clearing the listener means a pending init result notifies no one.
        isDestroyed = true;
        isIABSetupDone = false;
        mListener = null;

    }
    
    private void broadcastEvent(String event) {
        Intent i = new Intent(event);
        // Goes only to receivers registered with LocalBroadcastManager in this process; the event
        // name is the intent action.
        LocalBroadcastManager.getInstance(mCon).sendBroadcast(i);
    }
}

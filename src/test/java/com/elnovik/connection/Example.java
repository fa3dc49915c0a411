package com.elnovik.connection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.Host;
import com.elnovik.utilities.IAPHelper;
import com.elnovik.utilities.SharedPreference;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import example.iap.TrialServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Plays the host's and the app's part, runs J1 to J7 and prints each result. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // the host: Play's billing service, the trial server behind the proxy setting, a device id
        Application app = RuntimeEnvironment.getApplication();
        Host.installBilling();
        TrialServer trialServer = new TrialServer();
        // The proxy setting sends the helper's trial request to the loopback server, which answers
        // 401 without an Authorization header and 403 with one.
        Host.proxyTo(trialServer.getPort());
        Host.setDeviceId("example-device");

        // the app
        SharedPreference.init(app);
        // Positions in this list are fixed by the order of steps: 0 connect, 1 trial result, 2 and
        // 3 the purchase record, 4 the consume.
        final List<String> events = new ArrayList<String>();
        IAPHelper helper = new IAPHelper(app, new IAPHelper.IABEventListener() {
            @Override
            public void onConnected() {
                events.add("onConnected");
            }

            @Override
            public void onError(int error) {
                events.add("onError " + error);
            }
        });
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("broadcast " + intent.getAction());
            }
        }, new IntentFilter("EVENT_AD_REMOVAL_PURCHASED"));

        helper.bindIAB();
        Host.await(() -> events.size() == 1);
        System.out.println("J1 connect: " + events + ", showAds " + helper.showAds()
                + ", price " + helper.getAdsRemovalPrice());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.purchaseAdRemoval(activity);
        System.out.println("J2 buy: buy intent started with request code "
                + shadowOf(activity).getLastIntentSenderRequest().requestCode);

        helper.beginTrial();
        // J4 runs before J3 because it needs only one more event, while recording the purchase
        // adds two.
        Host.await(() -> events.size() == 2);
        System.out.println("J4 trial: " + events.get(1) + ", asked " + trialServer.paths
                + ", startedTrial " + helper.startedTrial() + ", onTrial " + helper.onTrial()
                + ", showAds " + helper.showAds());

        helper.onAdRemovalPurchased();
        Host.await(() -> events.size() == 4);
        // Kept as a snapshot, so its size later marks where the retry's log lines begin.
        List<ShadowLog.LogItem> analytics = ShadowLog.getLogsForTag("Analytics");
        System.out.println("J3 record: " + events.subList(2, 4) + ", "
                + analytics.get(analytics.size() - 1).msg);

        helper.consumePurchase();
        Host.await(() -> events.size() == 5);
        System.out.println("J5 consume: status queried again, " + events.get(4)
                + ", purchasedAdRemoval " + helper.purchasedAdRemoval());
        // The proxy is cleared before the next step so the plain client talks to its own
        // MockWebServer directly.
        trialServer.stop();
        Host.clearProxy();

        MockWebServer web = new MockWebServer();
        // One dropped connection then "hello": the interceptor should make two tries and log one
        // network error.
        web.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        web.enqueue(new MockResponse().setBody("hello"));
        OkHttpClient client = new OkHttpClient();
        client.setRetryOnConnectionFailure(false);
        client.interceptors().add(new AutoRetryInterceptor());
        String body = client.newCall(new Request.Builder().url(web.url("/")).build()).execute()
                .body().string();
        System.out.println("J7 retry: " + web.getRequestCount() + " tries, body " + body + ", "
                + ShadowLog.getLogsForTag("Analytics").get(analytics.size()).msg);
        web.shutdown();

        // The catch prints only if bindIAB throws IllegalStateException after unbinding, as
        // IAPHelperTest expects; otherwise J6 prints nothing.
        helper.unbindIAB();
        try {
            helper.bindIAB();
        } catch (IllegalStateException e) {
            System.out.println("J6 unbind: unbound " + shadowOf(app).getUnboundServiceConnections()
                    .size() + " connection, then bindIAB: " + e.getMessage());
        }
    }
}

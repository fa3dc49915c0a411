package com.elnovik.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.Host;
import com.android.vending.billing.InAppBillingService;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import example.iap.TrialServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IAPHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    /**
     * Records each callback as text so a test can compare the whole sequence at once through
     * events.toString().
     */
    private final IAPHelper.IABEventListener listener = new IAPHelper.IABEventListener() {
        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onError(int error) {
            events.add("error " + error);
        }
    };

    @Before
    public void setUp() {
        SharedPreference.init(app);
    }

    @After
    public void tearDown() {
        Host.clearProxy();
    }

    private IAPHelper connect() throws Exception {
        IAPHelper helper = new IAPHelper(app, listener);
        helper.bindIAB();
        // Host.await gives up after 1000 rounds of about 10 ms and returns quietly, so a missing
        // event shows up as a failed assertion, not a timeout.
        Host.await(() -> !events.isEmpty());
        return helper;
    }

    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void connectLoadsTheUnpaidStatus() throws Exception {
        Host.installBilling();
        IAPHelper helper = connect();

        assertEquals("[connected]", events.toString());
        assertTrue(helper.showAds());
        assertFalse(helper.purchasedAdRemoval());
        assertEquals("$1.99", helper.getAdsRemovalPrice());
    }

    @Test
    public void noBillingServiceOrNoSupportIsAnError() throws Exception {
        // No billing service is installed here, so binding cannot connect and an error is reported
        // in place of onConnected.
        connect();
        assertEquals("[error -1000]", events.toString());

        events.clear();
        Host.installBilling(new InAppBillingService(app) {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 3;
            }
        });
        connect();
        assertEquals("[error -1000]", events.toString());
    }

    @Test
    public void buyingStartsTheBuyIntentForResult() throws Exception {
        Host.installBilling();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        connect().purchaseAdRemoval(activity);

        // The helper is expected to start the buy intent with request code 1001, the code its
        // caller must match in onActivityResult.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void ownedItemIsNotSoldAgainUntilConsumed() throws Exception {
        // Host.pay stores token-ads_removal, so getPurchases lists the item and getBuyIntent
        // answers that it is already owned.
        Host.pay(Host.installBilling(), IAPHelper.AD_REMOVAL_SKU);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IAPHelper helper = connect();
        assertTrue(helper.purchasedAdRemoval());
        assertFalse(helper.showAds());

        helper.purchaseAdRemoval(activity);
        // An owned item starts no intent; the helper only logs the line checked next, leading
        // space included.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(logged(IAPHelper.TAG, " item already owned!"));

        helper.consumePurchase();
        Host.await(() -> events.size() == 2);
        assertEquals("[connected, connected]", events.toString());
        assertFalse(helper.purchasedAdRemoval());
        assertTrue(helper.showAds());
    }

    @Test
    public void recordingAPurchaseBroadcastsAndLogsRevenue() throws Exception {
        Host.installBilling();
        IAPHelper helper = connect();
        final List<String> received = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("EVENT_AD_REMOVAL_PURCHASED"));

        helper.onAdRemovalPurchased();
        // Both a second listener event and the broadcast must arrive, as neither alone proves the
        // purchase was recorded.
        Host.await(() -> events.size() == 2 && !received.isEmpty());
        assertEquals("[EVENT_AD_REMOVAL_PURCHASED]", received.toString());
        assertTrue(logged("Analytics", "Revenue ads_removal, price: $1.99"));
    }

    @Test
    public void unbindingDestroysTheHelper() throws Exception {
        Host.installBilling();
        IAPHelper helper = connect();
        // bindIAB throws on a helper already bound, and still throws after unbindIAB, so an
        // unbound helper cannot be used again.
        assertThrows(IllegalStateException.class, helper::bindIAB);

        helper.unbindIAB();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertThrows(IllegalStateException.class, helper::bindIAB);
    }

    @Test
    public void trialServerRefusesTheTrial() throws Exception {
        Host.installBilling();
        TrialServer server = new TrialServer();
        Host.proxyTo(server.getPort());
        // The device id set here appears in the trial path checked below.
        Host.setDeviceId("device-1");
        IAPHelper helper = connect();

        helper.beginTrial();
        Host.await(() -> events.size() == 2);
        server.stop();
        assertEquals("[connected, error -1000]", events.toString());
        // The path is check_trial, then the device id, then the package name with ".ads" added;
        // the test expects it asked twice, and the server's answers are 401 without Authorization
        // and 403 with it.
        String path = "/api/android/check_trial/device-1/" + app.getPackageName() + ".ads";
        assertEquals("[" + path + ", " + path + "]", server.paths.toString());
        // The trial counts as started even though the server refused it, while onTrial stays false
        // and ads stay shown.
        assertTrue(helper.startedTrial());
        assertFalse(helper.onTrial());
        assertTrue(helper.showAds());
    }

    @Test
    public void trialPastItsEndDateIsOver() throws Exception {
        Host.installBilling();
        MockWebServer server = new MockWebServer();
        // Whether read as seconds or milliseconds since the epoch, an end date of 1000 lies long
        // past, so onTrial is expected to be false even though isInTrial is true.
        server.enqueue(new MockResponse().setBody("{\"isInTrial\":true,\"trialEndDate\":1000}"));
        server.start();
        // MockWebServer serves its queued response to any request, so it can stand as the proxy
        // for the trial URL.
        Host.proxyTo(server.getPort());
        IAPHelper helper = connect();

        helper.beginTrial();
        Host.await(() -> events.size() == 2);
        server.shutdown();
        assertEquals("[connected, connected]", events.toString());
        assertEquals(1000, helper.getTrialEndDate());
        assertFalse(helper.onTrial());
        assertTrue(helper.showAds());
    }
}

package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.provider.Settings;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * The Android host's part, shared by the tests and the example: Robolectric stands in for the
 * device, on which Play's billing service answers the BIND intent.
 */
public class Host {

    /** Installs Play's billing service, here the given one, so that bindService hands it over. */
    public static void installBilling(IInAppBillingService.Stub service) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName("com.android.vending",
                InAppBillingService.class.getName());
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = component.getPackageName();
        info.serviceInfo.name = component.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND")
                        .setPackage("com.android.vending"), info);
        shadowOf(app).setComponentNameAndServiceForBindService(component, service);
    }

    public static InAppBillingService installBilling() {
        InAppBillingService service = new InAppBillingService(RuntimeEnvironment.getApplication());
        installBilling(service);
        return service;
    }

    /** Points the JVM's HTTP proxy setting, which OkHttp follows, at a loopback port. */
    public static void proxyTo(int port) {
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public static void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public static void setDeviceId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, id);
    }

    /** Test code alone: the user owns the item, as if paid. */
    public static void pay(InAppBillingService service, String sku) {
        service.owned.put("token-" + sku, sku);
    }

    /** Runs the main looper, where AsyncTask results and broadcasts arrive, until done holds. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

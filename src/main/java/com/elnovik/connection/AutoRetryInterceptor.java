package com.elnovik.connection;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.LogUtils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * When an exception is thrown attempt to skip the error by redoing the request.
 * Only GET requests are retried; if the errors persist an IOException is thrown.
 */
class AutoRetryInterceptor implements Interceptor {
    private static final String TAG = "AUTO-RETRY";
    private static final int MAX_RETRY = 3;

    @Override
    public Response intercept(Chain chain) throws IOException {
        int errorCount = 0;
        Request request = chain.request();
        boolean isGETRequest = request.method().equals("GET");
        while (errorCount == 0 || (isGETRequest && errorCount < MAX_RETRY)) {
            try {
                LogUtils.LOGI(TAG, "error " + errorCount + " " + request.url());
                return chain.proceed(request);
            } catch (IOException e) {
                AnalyticsManager.log("Network error",
                        new EventParameter[]{EventParameter.from("Exception", e.getClass().getCanonicalName())});
                // swallow this exception
            } finally {
                errorCount++;
            }
        }
        throw new IOException("Error from AutoRetryIntercept");
    }

}

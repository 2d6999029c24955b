/*
 * Stand-in for the Facebook SDK's AppLinkData (an ad service, not rebuilt here). The deferred link
 * it answers is the one a test or the launch example set with setDeferredTargetUri, playing the ad
 * server; none by default. Each fetch is counted.
 */
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicInteger;

public final class AppLinkData {
    private static volatile Uri deferredTargetUri;
    private static final AtomicInteger fetchCount = new AtomicInteger();

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public static void setDeferredTargetUri(Uri uri) {
        deferredTargetUri = uri;
    }

    public static int getFetchCount() {
        return fetchCount.get();
    }

    /** Answers the callback with the deferred link, or null when the ad server holds none. */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        if (context == null || completionHandler == null) {
            throw new IllegalArgumentException("context and completionHandler are required");
        }
        fetchCount.incrementAndGet();
        Uri uri = deferredTargetUri;
        completionHandler.onDeferredAppLinkDataFetched(uri == null ? null : new AppLinkData(uri));
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}

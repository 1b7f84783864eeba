// Stand-in for the WebView host's androidx.webkit feature checks (see the class comment).
package com.galvavia.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the WebView host's androidx.webkit provider, which Robolectric does not have: the
 * host reports the two features that {@link WebViewHostCompat} provides. List it (with
 * WebViewHostCompat) in the test's {@code @Config(shadows = ...)} so androidx.webkit is instrumented.
 */
@Implements(value = WebViewFeature.class, isInAndroidSdk = false)
public class WebViewHostFeature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
        return WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature)
                || WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
}

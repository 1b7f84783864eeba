// Stand-in for the WebView provider's service-worker controller (see the class comment).
package com.galvavia.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's service-worker controller, which Robolectric lacks: it keeps
 * the settings the app sets and answers with them.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerHost {
    private static ServiceWorkerController instance;

    @Implementation
    protected static synchronized ServiceWorkerController getInstance() {
        if (instance == null) instance = new Controller();
        return instance;
    }

    static final class Controller extends ServiceWorkerController {
        private final ServiceWorkerWebSettings settings = new Settings();
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
        /**
         * The client is dropped here, so its shouldInterceptRequest never runs, unlike Android's
         * controller, which calls it for service-worker requests.
         */
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    }

    static final class Settings extends ServiceWorkerWebSettings {
        private int cacheMode; private boolean contentAccess, fileAccess, blockNetworkLoads;
        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean flag) { blockNetworkLoads = flag; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}

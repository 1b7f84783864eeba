// Stand-in for the WebView host's androidx.webkit provider (see the class comment).
package com.galvavia.stubs;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the WebView host's androidx.webkit provider, which Robolectric does not have: it
 * keeps the document-start scripts and web message listeners added to each WebView with their
 * origin rules. No JavaScript runs, so a test plays the injected scripts' part: it reads the scripts
 * a page would get and posts messages through the injected object as that page would.
 */
@Implements(value = WebViewCompat.class, isInAndroidSdk = false)
public class WebViewHostCompat {
    private record Script(Set<String> rules, String source) {}
    private record Listener(Set<String> rules, WebViewCompat.WebMessageListener listener) {}

    private static final Map<WebView, List<Script>> scripts = new WeakHashMap<>();
    private static final Map<WebView, Map<String, Listener>> listeners = new WeakHashMap<>();

    @Implementation
    protected static void addWebMessageListener(WebView view, String jsObjectName,
            Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
        listeners.computeIfAbsent(view, ignored -> new LinkedHashMap<>())
                .put(jsObjectName, new Listener(Set.copyOf(allowedOriginRules), listener));
    }

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView view, String script,
            Set<String> allowedOriginRules) {
        Script entry = new Script(Set.copyOf(allowedOriginRules), script);
        List<Script> added = scripts.computeIfAbsent(view, ignored -> new ArrayList<>());
        added.add(entry);
        return () -> added.remove(entry);
    }

    /** The document-start scripts, in the order added, that the host runs in a frame at url. */
    public static List<String> documentStartScripts(WebView view, String url) {
        List<String> out = new ArrayList<>();
        for (Script entry : scripts.getOrDefault(view, List.of())) {
            if (matches(entry.rules(), Uri.parse(url))) out.add(entry.source());
        }
        return out;
    }

    /**
     * Posts data as a frame at url would through the injected object jsObjectName. Returns false,
     * delivering nothing, when no such object is injected into that frame.
     */
    public static boolean postMessage(WebView view, String jsObjectName, String url,
            boolean mainFrame, String data) {
        Listener entry = listeners.getOrDefault(view, Map.of()).get(jsObjectName);
        Uri page = Uri.parse(url);
        if (entry == null || !matches(entry.rules(), page)) return false;
        // The listener gets the frame's origin, not its URL.
        int port = page.getPort();
        Uri origin = Uri.parse(page.getScheme() + "://" + page.getHost()
                + (port == -1 || port == defaultPort(page.getScheme()) ? "" : ":" + port));
        entry.listener().onPostMessage(view,
                new WebMessageCompat(data), origin, mainFrame, new JavaScriptReplyProxy() {
                    @Override public void postMessage(String message) { noPage(); }
                    @Override public void postMessage(byte[] message) { noPage(); }
                });
        return true;
    }

    private static void noPage() {
        throw new UnsupportedOperationException("No page script receives replies under Robolectric");
    }

    /**
     * Origin rules: "*" matches any origin; otherwise SCHEME://HOST[:PORT], where a host
     * "*.example.com" matches its subdomains only and a missing port is the scheme's default.
     */
    private static boolean matches(Set<String> rules, Uri page) {
        if (page.getScheme() == null || page.getHost() == null) return false;
        String host = page.getHost().toLowerCase(Locale.ROOT);
        int port = page.getPort() == -1 ? defaultPort(page.getScheme()) : page.getPort();
        for (String text : rules) {
            if (text.equals("*")) return true;
            Uri rule = Uri.parse(text);
            String ruleHost = String.valueOf(rule.getHost()).toLowerCase(Locale.ROOT);
            int rulePort = rule.getPort() == -1 ? defaultPort(rule.getScheme()) : rule.getPort();
            if (!page.getScheme().equals(rule.getScheme()) || port != rulePort) continue;
            if (ruleHost.startsWith("*.") ? host.endsWith(ruleHost.substring(1))
                    : host.equals(ruleHost)) return true;
        }
        return false;
    }

    private static int defaultPort(String scheme) {
        return "https".equals(scheme) ? 443 : "http".equals(scheme) ? 80 : -1;
    }
}

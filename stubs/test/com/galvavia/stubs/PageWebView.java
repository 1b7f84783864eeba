package com.galvavia.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's page host under Robolectric: no JavaScript runs, so every script the
 * app evaluates in the page is kept in order for the run that plays the page's part.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) { scripts.add(script); }
        super.evaluateJavascript(script, callback);
    }

    public List<String> scripts() {
        synchronized (scripts) { return new ArrayList<>(scripts); }
    }
}

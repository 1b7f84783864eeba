// Stand-in for the WebView's page: scripts evaluated in it and its size (see the class comment).
package com.galvavia.stubs;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the WebView's page host under Robolectric: no JavaScript runs, so every script the
 * app evaluates in the page is kept in order for the run that plays the page's part. The WebView
 * provider sizes the view as laid out (Robolectric's drops the frame, leaving every WebView 0x0).
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) { scripts.add(script); }
        super.evaluateJavascript(script, callback);
    }

    @RealObject private WebView real;

    /** WebView hands its frame to the provider, which applies it to the view as View does. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct boolean setFrame(int left, int top, int right, int bottom);
    }

    public List<String> scripts() {
        synchronized (scripts) { return new ArrayList<>(scripts); }
    }
}

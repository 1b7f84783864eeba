/*
 * Test helper that numbers requests r1, r2 and onward across calls and remembers the last page, so
 * stopVoice can destroy the voice service PagePlayer registered. It also provides polling driven
 * by the looper and utilities that read and tap views.
 */
package com.galvavia.post.shell;

import android.view.*;
import android.widget.*;

import com.galvavia.stubs.PagePlayer;
import com.galvavia.voice.VoiceHostService;

import java.util.concurrent.Callable;

import org.robolectric.android.controller.ServiceController;

/** Sends requests as the page does (PagePlayer creates the services the app starts), ends the voice service, reads and taps views. */
final class PhoneSystem {
    private PagePlayer page;
    private int sent;

    String request(PagePlayer page, String method, Object... args) throws Exception {
        this.page = page;
        return page.request("r" + ++sent, method, args);
    }

    void stopVoice() {
        // The controller is removed before it is destroyed, so a second stopVoice, such as the
        // After hook following a test that already stopped it, finds nothing to destroy.
        ServiceController<?> voice = page == null ? null : page.services.remove(VoiceHostService.class.getName());
        if (voice != null) voice.destroy();
    }

    /**
     * Gives up silently after 1000 polls. Callers assert afterwards, so a timeout surfaces as
     * their failure.
     */
    static void until(Callable<Boolean> done) throws Exception { for (int i = 0; i < 1000 && !done.call(); i++) PagePlayer.idle(10); }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        String out = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out += texts(((ViewGroup) view).getChildAt(i));
        return out;
    }

    static void tap(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) tap(((ViewGroup) view).getChildAt(i), label);
    }
}

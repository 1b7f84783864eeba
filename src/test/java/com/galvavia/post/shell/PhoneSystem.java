package com.galvavia.post.shell;

import android.content.Intent;
import android.view.*;
import android.widget.*;

import com.galvavia.stubs.PagePlayer;
import com.galvavia.voice.VoiceHostService;

import java.util.concurrent.Callable;

import org.json.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** Plays the system's part: creates the voice service the app starts (Robolectric only records it), reads and taps views. */
final class PhoneSystem {
    ServiceController<VoiceHostService> voice;
    private int sent;

    String request(PagePlayer page, String method, Object... args) throws Exception {
        String id = "r" + ++sent;
        page.call("request", new JSONObject().put("id", id).put("method", method).put("args", new JSONArray(args)).toString());
        for (int i = 0; i < 2000; i++) {
            Intent started = shadowOf(getApplication()).getNextStartedService();
            if (started != null && voice == null && started.getComponent().getClassName().equals(VoiceHostService.class.getName()))
                voice = Robolectric.buildService(VoiceHostService.class, started).create().startCommand(0, 1);
            String reply = page.reply(id);
            if (reply != null) return reply;
            PagePlayer.idle(10);
        }
        throw new AssertionError("no reply to " + method);
    }

    void stopVoice() { if (voice != null) voice.destroy(); voice = null; }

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

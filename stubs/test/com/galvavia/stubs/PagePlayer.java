// Stand-in for the bundled page's JavaScript and the system's part, under Robolectric (see the class comment).
package com.galvavia.stubs;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.galvavia.post.shell.MainActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the bundled page's part under Robolectric, where no JavaScript runs: launches MainActivity
 * as a debuggable build pointed at a server, calls the WorkbenchPhone bridge as the page would and
 * reads the scripts the app evaluates in the page (replies, events, progress). Plays the system's
 * part where Robolectric only records it: creates the services the app starts, ends those it stops
 * or that stop themselves, and answers the documents it asks the user to create; gives the phone
 * free storage and a hardware encoder.
 */
public final class PagePlayer {
    private static final String REPLY = "window.__workbenchPhoneReply&&window.__workbenchPhoneReply(";
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView web;
    public final Object bridge;
    /** The services the app has started, by class name. */
    public final Map<String, ServiceController<?>> services = new HashMap<>();

    public PagePlayer(String server) {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (server != null) intent.putExtra("development_server", server);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = find(activity.getWindow().getDecorView());
        bridge = web == null ? null : shadowOf(web).getJavascriptInterface("WorkbenchPhone");
    }

    private static WebView find(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public List<String> scripts() { return ((PageWebView) Shadow.extract(web)).scripts(); }

    /** Calls a plain bridge method (configuration, voiceState, configureCloneCapture …). */
    public Object call(String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Sends one request envelope and waits for its reply; answers the reply's JSON text. */
    public String request(String envelope, long timeoutMillis) throws Exception {
        String id = new JSONObject(envelope).optString("id", "");
        call("request", envelope);
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            startServices();
            String reply = reply(id);
            if (reply != null) return reply;
            idle(10);
        }
        throw new AssertionError("no reply to " + envelope);
    }

    public String request(String id, String method, Object... args) throws Exception {
        JSONArray list = new JSONArray();
        for (Object arg : args) list.put(arg);
        return request(new JSONObject().put("id", id).put("method", method).put("args", list).toString(), 20_000);
    }

    /** The reply for id among the scripts evaluated so far, or null. */
    public String reply(String id) throws Exception {
        for (String script : scripts()) {
            if (!script.startsWith(REPLY)) continue;
            JSONArray values = new JSONArray("[" + script.substring(REPLY.length(), script.length() - 1) + "]");
            if (values.getString(0).equals(id)) return values.getString(1);
        }
        return null;
    }

    /**
     * Creates each service the app has asked to start since (Robolectric only records it) and starts it;
     * then destroys and forgets each one the app has stopped or that has stopped itself, as the system would.
     */
    public void startServices() throws Exception {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (!services.containsKey(name)) services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
            services.get(name).withIntent(started).startCommand(0, 1);
        }
        for (Intent stopped; (stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            ServiceController<?> service = services.remove(stopped.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        }
    }

    /**
     * Answers the next document the app asked the user to create (ACTION_CREATE_DOCUMENT) as the
     * picker would, with a file in folder named as the app suggests (EXTRA_TITLE); returns that file,
     * or null when none was asked. Other activities started for a result are passed over.
     */
    public File createDocument(File folder) {
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (!Intent.ACTION_CREATE_DOCUMENT.equals(asked.intent.getAction())) continue;
            File file = new File(folder, asked.intent.getStringExtra(Intent.EXTRA_TITLE));
            folder.mkdirs();
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            return file;
        }
        return null;
    }

    /** Two GiB free on the file system holding dir. */
    public static void freeStorage(File dir) { ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19); }

    /** A hardware AVC encoder up to level 5.2 (MediaCodecList reads its codecs once, hence the reset). */
    public static void addEncoder() {
        ShadowMediaCodecList.reset();
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.encoder").setIsEncoder(true)
                .setIsHardwareAccelerated(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1080, 1920)).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] { level })
                        .setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible }).build()).build());
    }

    /** Runs what is due on the main looper, then lets background threads go on for a while. */
    public static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

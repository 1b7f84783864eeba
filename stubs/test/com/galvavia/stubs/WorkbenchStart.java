// The app's start on this machine, over the stand-ins here (see the class comment).
package com.galvavia.stubs;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine: runs the server stand-in and MainActivity under Robolectric as
 * a debuggable build whose development_server is the stand-in, then plays the page's part with the
 * bridge requests of a file (one {"id","method","args"} envelope a line), waiting for each reply and
 * printing every script the app evaluates in the page, in order:
 * mvn -q test -Dtest=WorkbenchStart -Dstart.requests=FILE [-Dstart.server=FOLDER]
 * A line {"grant":[PERMISSION,…]} grants runtime permissions as the user would; {"wait":MILLIS}
 * lets the app run that long. A string argument "$ID.FIELD" stands for FIELD of the JSON object
 * that answered request ID. The main looper's clock goes on with real time, so what the app
 * schedules runs when it is due. The phone has free storage and a hardware encoder, creates the
 * services the app starts and answers a document the app asks to create with a file in
 * target/start. The server holds what the folder holds (WorkbenchServer.load).
 */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchStart {
    private static final Pattern REFERENCE = Pattern.compile("\\$([^.]+)\\.(.+)");

    @Test
    public void start() throws Exception {
        String server = System.getProperty("start.server");
        run(Files.readAllLines(Paths.get(System.getProperty("start.requests"))), server == null ? null : Paths.get(server), System.out);
    }

    public static void run(List<String> requests, Path folder, PrintStream out) throws Exception {
        try (WorkbenchServer server = new WorkbenchServer().start().routeHosts()) {
            if (folder != null) server.load(folder);
            PagePlayer page = new PagePlayer(server.url());
            PagePlayer.freeStorage(page.activity.getFilesDir());
            PagePlayer.addEncoder();
            int shown = 0;
            long clock = System.currentTimeMillis();
            for (String line : requests) {
                if (line.isBlank()) continue;
                out.println("> " + line);
                JSONObject ask = new JSONObject(line);
                JSONArray grant = ask.optJSONArray("grant");
                for (int i = 0; grant != null && i < grant.length(); i++) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grant.getString(i));
                JSONArray args = ask.optJSONArray("args");
                for (int i = 0; args != null && i < args.length(); i++) {
                    Matcher reference = REFERENCE.matcher(String.valueOf(args.get(i)));
                    if (args.get(i) instanceof String && reference.matches()) args.put(i, new JSONObject(page.reply(reference.group(1))).get(reference.group(2)));
                }
                if (ask.has("method")) page.call("request", ask.toString());
                long start = System.currentTimeMillis(), end = start + ask.optLong("wait");
                do {
                    Thread.sleep(10);
                    long now = System.currentTimeMillis();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
                    clock = now;
                    page.startServices();
                    List<String> scripts = page.scripts();
                    for (; shown < scripts.size(); shown++) out.println(scripts.get(shown));
                    File document = page.createDocument(new File("target/start"));
                    if (document != null) out.println("document " + document);
                } while (System.currentTimeMillis() < end || ask.has("method") && page.reply(ask.getString("id")) == null && System.currentTimeMillis() < start + 60_000);
            }
        }
    }
}

package com.galvavia.stubs;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: runs the server stand-in and MainActivity under Robolectric as
 * a debuggable build whose development_server is the stand-in, then plays the page's part with the
 * bridge requests of a file (one {"id","method","args"} envelope a line), waiting for each reply and
 * printing every script the app evaluates in the page, in order:
 * mvn -q test -Dtest=WorkbenchStart -Dstart.requests=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchStart {
    @Test
    public void start() throws Exception {
        run(Files.readAllLines(Paths.get(System.getProperty("start.requests"))), System.out);
    }

    public static void run(List<String> requests, PrintStream out) throws Exception {
        try (WorkbenchServer server = new WorkbenchServer().start().routeHosts()) {
            PagePlayer page = new PagePlayer(server.url());
            int shown = 0;
            for (String line : requests) {
                if (line.isBlank()) continue;
                out.println("> " + line);
                page.request(line, 60_000);
                List<String> scripts = page.scripts();
                for (; shown < scripts.size(); shown++) out.println(scripts.get(shown));
            }
        }
    }
}

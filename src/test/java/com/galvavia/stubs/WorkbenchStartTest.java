/*
 * Runs WorkbenchStart over a list of request lines and reads what it prints. Each reply is printed
 * as a __workbenchPhoneReply call, in request order, and an unknown method gets an error reply.
 * The second test gives it a folder holding a job video and a voice run file. It checks that
 * saveVideo writes the video byte for byte under target/start, and that a prepared voice file
 * plays to its end during the wait.
 */
package com.galvavia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WorkbenchStartTest {
    @Test
    public void answersARequestFileWithItsRepliesInOrder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank line sits between the two requests; the second argument, the folder, is null
        // here.
        WorkbenchStart.run(List.of(
                "{\"id\":\"a\",\"method\":\"updateStatus\",\"args\":[]}",
                "",
                "{\"id\":\"b\",\"method\":\"noSuchMethod\",\"args\":[]}"), null, new PrintStream(out, true, "UTF-8"));
        String printed = out.toString("UTF-8");
        int first = printed.indexOf("__workbenchPhoneReply(\"a\"");
        // The error JSON is escaped twice, once for the Java literal and once inside the printed
        // string argument, so the output reads "{\"error\":...}".
        int second = printed.indexOf("__workbenchPhoneReply(\"b\",\"{\\\"error\\\":\\\"不支持的手机操作\\\"}\")");
        // indexOf gives -1 for a missing reply, so first > 0 also fails when reply a is absent;
        // the whole output is the failure message.
        assertTrue(printed, first > 0 && second > first);
    }

    @Test
    public void savesTheVideoAndPlaysTheVoiceFileTheFolderHoldsWhileItWaits() throws Exception {
        Path folder = Files.createTempDirectory("server");
        // The same bytes are written as the job's mp4 and the run's wav, since only bytes are
        // compared.
        byte[] video = WorkbenchServer.sineWav(100, 440);
        // The file names match the ids in the request paths: j_1 from the jobs URL and
        // run_0123456789abcdef from the runs URL.
        Files.write(Files.createDirectories(folder.resolve("jobs")).resolve("j_1.mp4"), video);
        Files.write(Files.createDirectories(folder.resolve("voice")).resolve("run_0123456789abcdef.wav"), video);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "$d.key" refers to request d's reply, so the download must come before the prepare; the
        // closing wait gives playback time to reach its end.
        WorkbenchStart.run(List.of("{\"id\":\"a\",\"method\":\"saveVideo\",\"args\":[\"/user/api/jobs/j_1/download\"]}",
                "{\"id\":\"d\",\"method\":\"voiceFileDownload\",\"args\":[\"/user/api/voice-live/mobile/runs/run_0123456789abcdef/audio\"]}",
                "{\"id\":\"p\",\"method\":\"voiceFilePrepare\",\"args\":[\"voice_file_example\",\"$d.key\"]}",
                "{\"id\":\"q\",\"method\":\"voiceFilePlay\",\"args\":[\"voice_file_example\"]}", "{\"wait\":1000}"),
                folder, new PrintStream(out, true, "UTF-8"));
        // The saved path is read from the printed "document ..." line, not fixed in advance.
        Matcher saved = Pattern.compile("document (target/start/.+\\.mp4)").matcher(out.toString("UTF-8"));
        assertTrue(out.toString("UTF-8"), saved.find() && out.toString("UTF-8").contains("\"event\":\"ended\",\"seek\":0,\"position\":100"));
        assertArrayEquals(video, Files.readAllBytes(Paths.get(saved.group(1))));
    }
}

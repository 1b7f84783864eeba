package com.galvavia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WorkbenchStartTest {
    @Test
    public void answersARequestFileWithItsRepliesInOrder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WorkbenchStart.run(List.of(
                "{\"id\":\"a\",\"method\":\"updateStatus\",\"args\":[]}",
                "",
                "{\"id\":\"b\",\"method\":\"noSuchMethod\",\"args\":[]}"), new PrintStream(out, true, "UTF-8"));
        String printed = out.toString("UTF-8");
        int first = printed.indexOf("__workbenchPhoneReply(\"a\"");
        int second = printed.indexOf("__workbenchPhoneReply(\"b\",\"{\\\"error\\\":\\\"不支持的手机操作\\\"}\")");
        assertTrue(printed, first > 0 && second > first);
    }
}

/*
 * Checks two things about VoiceHostService. After a touch the service stays up while the heartbeat
 * is recent, and stops itself once the heartbeat is more than ninety seconds old. The
 * notification's first action pauses playback through the static PlaybackControl, and destroying
 * the service calls stop and clears the running flag.
 */
package com.galvavia.voice;

import android.app.Notification;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceHostServiceTest {
    @Test
    public void watchdogStopsTheServiceNinetySecondsAfterTheLastTouch() throws Exception {
        ServiceController<VoiceHostService> service = Robolectric.buildService(VoiceHostService.class).create();
        VoiceHostService.touch();
        // Thirty seconds after a touch is inside the limit.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // Only the looper's clock moves, so the last touch is put 91 s back.
        java.lang.reflect.Field heartbeat = VoiceHostService.class.getDeclaredField("heartbeat");
        heartbeat.setAccessible(true);
        // The static heartbeat holds wall-clock milliseconds: it is set with a null target and
        // computed from currentTimeMillis.
        heartbeat.setLong(null, System.currentTimeMillis() - 91_000);
        // Looper time must still advance so the watchdog's posted check runs and sees the old
        // heartbeat.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void notificationPauseActionPausesPlaybackAndTheEndStopsIt() throws Exception {
        List<String> calls = new ArrayList<>();
        // The control is static, so it is set before the service is built and reset to null at the
        // end, so that later tests do not inherit it.
        VoiceHostService.playbackControl(new VoiceHostService.PlaybackControl() {
            @Override public void pause(boolean paused) { calls.add("pause " + paused); }
            @Override public void stop() { calls.add("stop"); }
        });
        ServiceController<VoiceHostService> service = Robolectric.buildService(VoiceHostService.class).create();
        Notification.Action pause = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        assertEquals("暂停主持", pause.title.toString());
        // The action's saved pending intent is delivered as a start command, as tapping it would
        // deliver it.
        service.withIntent(shadowOf(pause.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(VoiceHostService.isPaused());
        service.destroy();
        assertFalse(VoiceHostService.isRunning());
        // "pause true" comes from the action, then "stop" from destroy, in that order.
        assertEquals(List.of("pause true", "stop"), calls);
        VoiceHostService.playbackControl(null);
    }
}

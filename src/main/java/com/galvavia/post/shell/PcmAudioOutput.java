/*
 * Plays a stream of 16-bit mono PCM through a streaming AudioTrack as the output side of
 * PcmStreamPlayer, holding transient audio focus only while playing. play requests focus and
 * starts the track, and pause stops it and gives focus back. close pauses, closes the route
 * binding and releases the track, so it must be the last call. played reports the playback head as
 * a 64-bit frame count.
 */
package com.galvavia.post.shell;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

final class PcmAudioOutput implements PcmStreamPlayer.Output {
    private final AudioTrack track;
    private final AudioManager manager;
    private final AudioFocusRequest focus;
    private final LiveAudioRoutes.Binding route;
    private final byte[] silence;
    private int padding;
    private long wrap, last;

    private boolean focused;

    PcmAudioOutput(Context context, LiveAudioRoutes routes, Runnable lost) throws Exception {
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes).setOnAudioFocusChangeListener(change -> {
                    // Negative focus changes are losses; this callback runs on the main thread.
                    if (change < 0) lost.run();
                }, new Handler(Looper.getMainLooper())).build();
        int min = AudioTrack.getMinBufferSize(PcmStreamPlayer.RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Rejects an error code or a minimum buffer above 96000 bytes; the buffer actually used is
        // at least 11520 bytes.
        if (min <= 0 || min > 96000) throw new java.io.IOException("设备不支持语音流播放");
        track = new AudioTrack.Builder().setAudioAttributes(attributes)
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(PcmStreamPlayer.RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(Math.max(min, 11_520)).build();
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            throw new java.io.IOException("语音输出未准备好");
        }
        route = routes == null ? null : routes.bind(track);
        // From API 31 playback starts after one frame, so the silence array is empty. Earlier
        // versions pad one full buffer of silence, two bytes per mono frame, so the final samples
        // are pushed through.
        if (Build.VERSION.SDK_INT >= 31) {
            track.setStartThresholdInFrames(1);
            silence = new byte[0];
        } else silence = new byte[track.getBufferSizeInFrames() * 2];
    }

    public int write(byte[] data, int offset, int length) {
        // Non-blocking, so this may return fewer bytes than length, or a negative error code.
        return track.write(data, offset, length, AudioTrack.WRITE_NON_BLOCKING);
    }

    public void finish() throws java.io.IOException {
        // Can be called repeatedly. Each call writes what the track accepts without blocking and
        // padding remembers the progress, so the silence goes out at most once per instance.
        if (padding < silence.length) {
            int written = track.write(silence, padding, silence.length - padding,
                    AudioTrack.WRITE_NON_BLOCKING);
            if (written < 0) throw new java.io.IOException("声音输出中断");
            padding += written;
        }
    }

    public synchronized long played() {
        // `AudioTrack` 播放头位置是 32 位无符号帧计数，回绕时累加到 wrap
        long current = Integer.toUnsignedLong(track.getPlaybackHeadPosition());
        // A smaller reading means the counter wrapped: last 4294967280 then current 16 yields
        // 4294967296 + 16.
        if (current < last) wrap += 0x100000000L;
        last = current;
        return wrap + current;
    }

    public void play() throws java.io.IOException {
        // Focus is requested once and kept until pause, so repeated play calls don't request it
        // again.
        if (!focused) {
            if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                throw new java.io.IOException("声音输出暂被占用，请稍后接续");
            focused = true;
        }
        // The route is applied before the track starts and told about the start afterwards.
        if (route != null) route.apply();
        track.play();
        if (route != null) route.started();
    }

    public void pause() {
        // Pause errors are ignored so the route and focus cleanup still runs.
        try { track.pause(); } catch (Exception ignored) {}
        if (route != null) route.paused();
        if (focused) {
            manager.abandonAudioFocusRequest(focus);
            focused = false;
        }
    }

    public void close() { pause(); if (route != null) route.close(); track.release(); }
}

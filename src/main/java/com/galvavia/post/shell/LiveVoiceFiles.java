/*
 * Keeps generated speech WAV files in a cache subdirectory and plays them through MediaPlayer
 * clips keyed by id, reporting each state change as a JSON event to the supplied consumer. Callers
 * write audio into temporaryFile, register it with save under a file id, then prepare a clip from
 * that file id. play and seek only work once the asynchronous prepare has marked the clip ready.
 * At most one clip is tracked in playing, and a main-thread tick reports its position every 40 ms
 * while it plays. Files and clips are released separately through releaseFile and destroy, or
 * together through clear.
 */
package com.galvavia.post.shell;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class LiveVoiceFiles {
    /**
     * Limits both saved files and live clips; the byte cap below applies only to saved files.
     */
    private static final int MAX_FILES = 40;
    private static final long MAX_CACHE_BYTES = 160L * 1024 * 1024;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, File> files = new HashMap<>();
    private final Map<String, Clip> clips = new HashMap<>();
    private final File directory;
    private final LiveAudioRoutes routes;
    private final Consumer<JSONObject> events;
    private Clip playing;
    /**
     * Sum of file lengths taken at save time; releaseFile subtracts the length read at release
     * time.
     */
    private long cachedBytes;

    LiveVoiceFiles(Context context, LiveAudioRoutes routes, Consumer<JSONObject> events) {
        directory = new File(context.getCacheDir(), "live-voice-playback");
        this.routes = routes;
        this.events = events;
    }

    File temporaryFile() throws IOException {
        // The second isDirectory check covers mkdirs failing because the directory appeared
        // between the first check and the create.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) throw new IOException("不能准备本地语音文件");
        return File.createTempFile("speech-", ".wav", directory);
    }

    void cleanStaleFiles() {
        File[] listed = directory.listFiles();
        if (listed == null) return;
        // Only speech files last modified more than 24 hours ago are deleted: one written 25 hours
        // ago goes, one from 23 hours ago stays, and other names are left alone.
        long expires = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        for (File file : listed) {
            if (file.getName().matches("speech-[0-9]+\\.wav") && file.lastModified() < expires) file.delete();
        }
    }

    void save(String id, File file) throws IOException {
        long size = file.length();
        // A duplicate id is rejected like an overflow; with 150 MiB cached, a 20 MiB file would
        // reach 170 MiB and fail. The rejected file is not deleted here.
        if (files.size() >= MAX_FILES || cachedBytes + size > MAX_CACHE_BYTES || files.containsKey(id)) throw new IOException("已准备的语音过多，请等待当前语音播放");
        files.put(id, file);
        cachedBytes += size;
    }

    void releaseFile(String id) {
        File file = files.remove(id);
        if (file != null) {
            cachedBytes -= file.length();
            file.delete();
        }
    }

    void prepare(String id, String sourceId) throws IOException {
        // The clip is registered before loading so the destroy in the catch can release its player
        // and route.
        if (clips.size() >= MAX_FILES || clips.containsKey(id)) throw new IOException("语音播放器已占用");
        File source = files.get(sourceId);
        if (source == null) throw new IOException("语音文件已失效，请重新读取原音频");
        Clip clip = new Clip(id);
        clips.put(id, clip);
        try (FileInputStream input = new FileInputStream(source)) {
            clip.player.setDataSource(input.getFD());
            // Returns at once; ready becomes true only in the prepared listener, which also emits
            // the ready event.
            clip.player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            destroy(id);
            throw new IOException("无法加载已生成语音", error);
        }
    }

    void play(String id) throws IOException {
        Clip clip = ready(id);
        // Pausing the other clip first leaves a single clip playing and stops its tick.
        if (playing != null && playing != clip) pause(playing.id);
        // Returning here keeps a second tick from being posted for a clip that is already running.
        if (playing == clip && clip.player.isPlaying()) return;
        clip.route.apply();
        clip.player.start();
        playing = clip;
        clip.route.started();
        emit(clip, "playing");
        main.postDelayed(clip.tick, 40);
    }

    void seek(String id, long position, int ticket) throws IOException {
        Clip clip = ready(id);
        if (position < 0 || ticket < 1) throw new IOException("语音接续位置无效");
        clip.seekTicket = ticket;
        // A target past the end is clamped, so 9000 on a 5000 ms clip seeks to 5000; the ticket is
        // echoed as seek in every later event.
        clip.seekPosition = Math.min(position, clip.player.getDuration());
        clip.player.seekTo(clip.seekPosition, MediaPlayer.SEEK_CLOSEST);
    }

    void pause(String id) {
        Clip clip = clips.get(id);
        if (clip == null || !clip.ready) return;
        // A ready clip that is not the current one still gets its route paused and a paused event.
        if (playing == clip) {
            playing = null;
            if (clip.player.isPlaying()) clip.player.pause();
        }
        clip.route.paused();
        main.removeCallbacks(clip.tick);
        emit(clip, "paused");
    }

    void pauseOutput() {
        Clip clip = playing;
        if (clip != null) pause(clip.id);
    }

    void destroy(String id) {
        // Removing the clip first makes emit drop any callback that fires from this player
        // afterwards.
        Clip clip = clips.remove(id);
        if (clip == null) return;
        if (playing == clip) playing = null;
        main.removeCallbacks(clip.tick);
        clip.route.close();
        clip.player.release();
    }

    void clear() {
        // Keys are copied to arrays because destroy and releaseFile remove entries from the maps
        // being walked.
        for (String id : clips.keySet().toArray(new String[0])) destroy(id);
        for (String id : files.keySet().toArray(new String[0])) releaseFile(id);
    }

    private Clip ready(String id) throws IOException {
        Clip clip = clips.get(id);
        if (clip == null || !clip.ready) throw new IOException("语音播放尚未就绪");
        return clip;
    }

    private void emit(Clip clip, String event) {
        // Events from a destroyed clip, or one replaced under the same id, are dropped.
        if (clips.get(clip.id) != clip) return;
        try {
            JSONObject value = new JSONObject().put("id", clip.id).put("event", event).put("seek", clip.seekTicket);
            value.put("position", clip.ready ? clip.player.getCurrentPosition() : 0);
            value.put("duration", clip.ready ? clip.player.getDuration() : 0);
            events.accept(value);
        } catch (JSONException error) {
            // The names are fixed non-null strings and the values are numbers, so a JSON failure
            // is treated as impossible.
            throw new AssertionError(error);
        }
    }

    private final class Clip {
        final String id;
        final MediaPlayer player = new MediaPlayer();
        final LiveAudioRoutes.Binding route = routes.bind(player);
        final Runnable tick = new Runnable() {
            @Override public void run() {
                // The tick stops reposting itself as soon as another clip or no clip is playing.
                if (playing != Clip.this) return;
                emit(Clip.this, "position");
                main.postDelayed(this, 40);
            }
        };
        boolean ready;
        int seekTicket;
        long seekPosition;

        Clip(String id) {
            this.id = id;
            player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setOnPreparedListener(value -> {
                ready = true;
                emit(Clip.this, "ready");
            });
            player.setOnSeekCompleteListener(value -> {
                // Allows 120 ms of drift: a 3000 ms target landing at 3090 emits seeked, landing
                // at 3200 does not.
                if (Math.abs(value.getCurrentPosition() - seekPosition) <= 120) emit(Clip.this, "seeked");
            });
            player.setOnCompletionListener(value -> {
                if (playing != Clip.this) return;
                playing = null;
                main.removeCallbacks(tick);
                route.paused();
                emit(Clip.this, "ended");
            });
            player.setOnErrorListener((value, what, extra) -> {
                if (playing == Clip.this) playing = null;
                ready = false;
                main.removeCallbacks(tick);
                route.paused();
                emit(Clip.this, "error");
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
        }
    }
}

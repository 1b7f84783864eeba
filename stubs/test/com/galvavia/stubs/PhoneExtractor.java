// Stand-in for the phone's media extractor, part of its media hardware (see the class comment).
package com.galvavia.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the phone's media extractor (part of its media hardware, not rebuilt): reads the
 * tracks of an mp4 file on disk from its sample tables (avc1 size, mp4a rate and channels; each
 * sample's bytes, presentation time and sync flag, in file order), or, for a file that PhoneMuxer
 * wrote, the tracks it kept. One selected track is read at a time.
 */
@Implements(MediaExtractor.class)
public class PhoneExtractor {
    /** One track: its format and samples, each { bytes, time in µs, flags }. */
    static final class Track {
        final MediaFormat format;
        final List<Object[]> samples = new ArrayList<>();
        Track(MediaFormat format) { this.format = format; }
    }

    private List<Track> tracks = List.of();
    private Track selected;
    private int sample;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        List<Track> written = PhoneMuxer.written.get(path);
        tracks = written != null ? written : read(Files.readAllBytes(Paths.get(path)));
    }

    @Implementation protected int getTrackCount() { return tracks.size(); }
    @Implementation protected MediaFormat getTrackFormat(int index) { return new MediaFormat(tracks.get(index).format); }
    @Implementation protected void selectTrack(int index) { selected = tracks.get(index); sample = 0; }

    private Object[] current() { return selected == null || sample >= selected.samples.size() ? null : selected.samples.get(sample); }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        Object[] current = current();
        if (current == null) return -1;
        byte[] data = (byte[]) current[0];
        buffer.clear().position(offset);
        buffer.put(data).flip().position(offset);
        return data.length;
    }

    @Implementation protected long getSampleTime() { return current() == null ? -1 : (long) current()[1]; }
    @Implementation protected int getSampleFlags() { return current() == null ? -1 : (int) current()[2]; }
    @Implementation protected boolean advance() { sample++; return current() != null; }

    /** The avc1 and mp4a tracks of an mp4 file, found through moov/trak/mdia/minf/stbl. */
    static List<Track> read(byte[] file) {
        List<Track> tracks = new ArrayList<>();
        boxes(ByteBuffer.wrap(file), 0, file.length, tracks, null);
        return tracks;
    }

    private static void boxes(ByteBuffer data, int from, int to, List<Track> tracks, Map<String, Integer> tables) {
        for (int at = from, size; at + 8 <= to; at += size) {
            size = data.getInt(at) == 0 ? to - at : data.getInt(at) == 1 ? (int) data.getLong(at + 8) : data.getInt(at);
            String type = new String(data.array(), at + 4, 4);
            if (type.equals("trak")) {
                Map<String, Integer> found = new HashMap<>();
                boxes(data, at + 8, at + size, tracks, found);
                Track track = track(data, found);
                if (track != null) tracks.add(track);
            } else if (type.matches("moov|mdia|minf|stbl")) {
                boxes(data, at + 8, at + size, tracks, tables);
            } else if (tables != null) {
                tables.put(type, at);
            }
        }
    }

    private static Track track(ByteBuffer data, Map<String, Integer> at) {
        Integer stsd = at.get("stsd"), mdhd = at.get("mdhd");
        if (stsd == null || mdhd == null) return null;
        String entry = new String(data.array(), stsd + 20, 4);
        MediaFormat format;
        if (entry.equals("avc1")) format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, data.getShort(stsd + 48), data.getShort(stsd + 50));
        else if (entry.equals("mp4a")) format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, data.getInt(stsd + 48) >>> 16, data.getShort(stsd + 40));
        else return null;
        long scale = data.getInt(mdhd + (data.get(mdhd + 8) == 1 ? 28 : 20));
        int stsz = at.get("stsz"), count = data.getInt(stsz + 16), fixed = data.getInt(stsz + 12);
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) sizes[i] = fixed != 0 ? fixed : data.getInt(stsz + 20 + 4 * i);
        // Sample offsets: each chunk (stco or co64) holds the number of samples its stsc run gives.
        long[] offsets = new long[count];
        boolean wide = !at.containsKey("stco");
        int chunks = wide ? at.get("co64") : at.get("stco"), stsc = at.get("stsc"), runs = data.getInt(stsc + 12);
        for (int chunk = 0, run = 0, next = 0; chunk < data.getInt(chunks + 12) && next < count; chunk++) {
            while (run + 1 < runs && data.getInt(stsc + 16 + 12 * (run + 1)) <= chunk + 1) run++;
            long offset = wide ? data.getLong(chunks + 16 + 8 * chunk) : data.getInt(chunks + 16 + 4 * chunk) & 0xffffffffL;
            for (int i = 0; i < data.getInt(stsc + 20 + 12 * run) && next < count; i++, next++) { offsets[next] = offset; offset += sizes[next]; }
        }
        long[] times = new long[count];
        table(data, at.get("stts"), times, true);
        if (at.containsKey("ctts")) table(data, at.get("ctts"), times, false);
        boolean[] sync = new boolean[count];
        Integer stss = at.get("stss");
        if (stss == null) Arrays.fill(sync, true);
        else for (int i = 0; i < data.getInt(stss + 12); i++) sync[data.getInt(stss + 16 + 4 * i) - 1] = true;
        Track track = new Track(format);
        for (int i = 0; i < count; i++)
            track.samples.add(new Object[] { Arrays.copyOfRange(data.array(), (int) offsets[i], (int) offsets[i] + sizes[i]),
                    times[i] * 1_000_000 / scale, sync[i] ? MediaExtractor.SAMPLE_FLAG_SYNC : 0 });
        return track;
    }

    /** Runs of { count, value }: stts adds up decoding times, ctts adds each run's offset to them. */
    private static void table(ByteBuffer data, int at, long[] times, boolean durations) {
        long time = 0;
        for (int run = 0, next = 0; run < data.getInt(at + 12); run++) {
            int repeat = data.getInt(at + 16 + 8 * run), value = data.getInt(at + 20 + 8 * run);
            for (int i = 0; i < repeat && next < times.length; i++, next++) {
                if (durations) { times[next] = time; time += value; } else times[next] += value;
            }
        }
    }
}

// Stand-in for the phone's mp4 muxer and metadata reader, part of its media hardware (see the class comment).
package com.galvavia.stubs;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the phone's mp4 muxer (part of its media hardware, not rebuilt) on top of
 * Robolectric's MediaMuxer shadow, which writes the samples' bytes to the file. It also keeps each
 * track's format and samples with their times, which PhoneExtractor reads back from that path, and
 * on stop tells MediaMetadataRetriever the file's width, height, duration and whether it has audio.
 */
@Implements(MediaMuxer.class)
public class PhoneMuxer extends ShadowMediaMuxer {
    /** The tracks of each file written, by path. */
    static final Map<String, List<PhoneExtractor.Track>> written = new ConcurrentHashMap<>();
    private static final Map<Long, String> paths = new ConcurrentHashMap<>();
    @RealObject private MediaMuxer muxer;

    @Implementation
    @Override
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        long handle = ReflectionHelpers.getField(muxer, "mNativeObject");
        paths.put(handle, path);
        written.put(path, new ArrayList<>());
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keys.length; i++) map.put(keys[i], values[i]);
        written.get(paths.get(handle)).add(new PhoneExtractor.Track(
                ReflectionHelpers.callConstructor(MediaFormat.class, ClassParameter.from(Map.class, map))));
        return ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size, long time, int flags) {
        byte[] data = new byte[size];
        buffer.duplicate().position(offset).get(data);
        written.get(paths.get(handle)).get(track).samples.add(new Object[] { data, time, flags });
        ShadowMediaMuxer.nativeWriteSampleData(handle, track, buffer, offset, size, time, flags);
    }

    @Implementation
    protected static void nativeStop(long handle) {
        ShadowMediaMuxer.nativeStop(handle);
        String path = paths.get(handle);
        long duration = 0;
        for (PhoneExtractor.Track track : written.get(path)) {
            List<Object[]> samples = track.samples;
            int last = samples.size() - 1;
            // A sample lasts as long as the one before it, so the track ends one step after its last.
            if (last > 0) duration = Math.max(duration, 2 * (long) samples.get(last)[1] - (long) samples.get(last - 1)[1]);
            if (track.format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            } else {
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + track.format.getInteger(MediaFormat.KEY_WIDTH));
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + track.format.getInteger(MediaFormat.KEY_HEIGHT));
            }
        }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration / 1000);
    }
}

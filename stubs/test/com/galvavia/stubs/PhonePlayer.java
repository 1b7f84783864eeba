// Stand-in for the phone's media player decoder, part of its media hardware (see the class comment).
package com.galvavia.stubs;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands in for the phone's media player decoder (part of its media hardware, not rebuilt) on top
 * of Robolectric's MediaPlayer shadow, which plays by the clock: a WAV file given by descriptor
 * lasts as long as its header says (data size over rate, channels and sample width).
 */
@Implements(MediaPlayer.class)
public class PhonePlayer extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        ByteBuffer wav = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        FileChannel file = new FileInputStream(fd).getChannel();
        file.read(wav, offset);
        int channels = 0, rate = 0, width = 0;
        for (int at = 12; at + 8 <= wav.position() && new String(wav.array(), 8, 4).equals("WAVE"); ) {
            String id = new String(wav.array(), at, 4);
            int size = wav.getInt(at + 4);
            if (id.equals("fmt ")) { channels = wav.getShort(at + 10); rate = wav.getInt(at + 12); width = wav.getShort(at + 22) / 8; }
            if (id.equals("data") && channels * rate * width > 0) {
                long bytes = Math.min(size, file.size() - offset - at - 8);
                addMediaInfo(DataSource.toDataSource(fd, offset, length), new MediaInfo((int) (bytes * 1000 / ((long) channels * rate * width)), 0));
                break;
            }
            at += 8 + size + (size & 1);
        }
        super.setDataSource(fd, offset, length);
    }
}

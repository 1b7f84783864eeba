// Stand-in for the phone's hardware codecs, part of its media hardware (see the class comment).
package com.galvavia.stubs;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stands in for the phone's hardware codecs (a device, not rebuilt) on top of Robolectric's
 * MediaCodec shadow, for every codec the app creates. A video decoder turns each sample into one
 * YUV 4:2:0 picture of its configured size (the sample's bytes repeated as luma, grey chroma); an
 * encoder turns each input buffer or picture into one small sample, its CRC-32, and reports its
 * configured format before the first sample; an audio decoder hands its samples on as PCM. Pictures
 * are read and written through getOutputImage and getInputImage as planar Images over the codec's
 * buffers.
 */
@Implements(MediaCodec.class)
public class PhoneCodec extends ShadowMediaCodec {
    static final int FRAME = 1080 * 1920 * 3 / 2;
    private final Pictures pictures = new Pictures();

    /** What one codec does to a buffer, by the format and flags it was configured with. */
    static final class Pictures implements CodecConfig.Codec {
        volatile int width, height;
        volatile boolean encoder, video;

        @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            encoder = (flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0;
            video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
            if (video) { width = format.getInteger(MediaFormat.KEY_WIDTH); height = format.getInteger(MediaFormat.KEY_HEIGHT); }
        }

        @Override public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) return;
            if (encoder) {
                CRC32 crc = new CRC32();
                crc.update(in);
                out.putLong(crc.getValue());
            } else if (video) {
                int at = in.position(), size = in.remaining();
                for (int i = 0; i < width * height; i++) out.put(in.get(at + i % size));
                for (int i = 0; i < width * height / 2; i++) out.put((byte) 128);
            } else {
                out.put(in);
            }
        }
    }

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        boolean encodes = encoder;
        if (!nameIsType) {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos())
                if (info.getName().equals(name)) encodes = info.isEncoder();
        }
        int in = 64 * 1024, out = 64 * 1024;
        if (!name.startsWith("audio/")) { in = encodes ? FRAME : 1024 * 1024; out = encodes ? out : FRAME; }
        synchronized (PhoneCodec.class) {
            if (encodes) addEncoder(name, new CodecConfig(in, out, pictures));
            else addDecoder(name, new CodecConfig(in, out, pictures));
            super.__constructor__(name, nameIsType, encoder);
        }
    }

    /** Its encoders take pictures as Images only, as on a phone whose encoders offer no input surface. */
    @Implementation
    protected Surface createInputSurface() { throw new IllegalStateException("no input surface"); }

    @Implementation
    protected Image getImage(boolean input, int index) {
        ByteBuffer buffer = getBuffer(input, index);
        return buffer == null || !pictures.video ? null : new Picture(buffer, pictures.width, pictures.height);
    }

    /** A planar YUV 4:2:0 picture over a codec buffer: Y, then U and V at half size. */
    static final class Picture extends Image {
        private final int width, height;
        private final Plane[] planes;

        Picture(ByteBuffer buffer, int width, int height) {
            this.width = width;
            this.height = height;
            mIsImageValid = true;
            int luma = width * height;
            planes = new Plane[] { plane(buffer, 0, luma, width), plane(buffer, luma, luma / 4, width / 2), plane(buffer, luma * 5 / 4, luma / 4, width / 2) };
            setCropRect(new Rect(0, 0, width, height));
        }

        private static Plane plane(ByteBuffer buffer, int offset, int size, int row) {
            ByteBuffer bytes = buffer.duplicate();
            bytes.clear().position(offset).limit(offset + size);
            ByteBuffer slice = bytes.slice();
            return new Plane() {
                @Override public int getRowStride() { return row; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return slice; }
            };
        }

        @Override public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { mIsImageValid = false; }
    }
}

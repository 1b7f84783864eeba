/*
 * Converts a source recording into a finished 1080x1920 MP4 on the phone by running video and
 * audio in parallel and then combining them. The calling thread decodes the video track, converts
 * each picture through NativeCore (with optional face landmarks), renders 30 fps output frames and
 * encodes them as AVC into a video part file. At the same time, a worker thread decodes the audio
 * track, resamples it to 48 kHz stereo, passes it through NativeCore.audio and encodes AAC into an
 * audio part file. Both threads report progress through synchronized update methods, and the audio
 * thread's failure is stored in a shared field. After both parts finish, they are interleaved into
 * one file, validated and renamed, and the timing counters are published as metrics.
 */
package com.galvavia.post;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * One instance handles one job; its counters and diagnostic fields are written during run and read
 * back in run's finally block to build the metrics.
 */
final class AndroidEncoder {
    final Context context;
    final String key;
    final JSONObject manifest;
    /**
     * Native handle passed to every NativeCore call made by this encoder.
     */
    final long core;
    final PostPerformance scheduling;
    final File directory;
    final File source;
    /**
     * Output length in 30 fps frames; for example, a duration of 10.02 s gives round(300.6) = 301
     * frames.
     */
    final long totalFrames;
    /**
     * Derived from the frame count rather than the raw duration, so audio ends exactly where video
     * ends; 301 frames give 301/30*48000 = 481600 samples.
     */
    final long totalSamples;
    /**
     * Starts at -1 so the first progress value, even 0, is always published.
     */
    int reported = -1;
    /**
     * Nanosecond timers; they are divided by 1,000,000 when written as millisecond metrics.
     */
    long videoNanos, audioNanos, muxNanos;
    long decodeNanos, faceNanos, renderNanos, encodeNanos;
    boolean hardwareEncoding = false;
    boolean variableBitrate = false;
    String videoCodec = "";
    String videoDecoder = "";
    boolean hardwareDecoding = false;
    String encoderInput = "";
    long decodedFrames = 0;
    long renderedFrames = 0;
    long detectedFaceFrames = 0;
    /**
     * Video contributes 0 to 85 and audio 0 to 11 of the combined progress value.
     */
    int videoProgress = 0;
    int audioProgress = 0;
    String faceBackend = "";
    boolean faceFallback = false;
    boolean faceVerified = false;
    /**
     * Set by the audio worker thread and read by the video thread inside update, so an audio error
     * aborts video work at its next progress report.
     */
    volatile Throwable audioFailure;

    /**
     * Throws if the manifest lacks "source" or "duration", before any file is touched.
     */
    AndroidEncoder(Context context,String key,JSONObject manifest,long core,PostPerformance scheduling)throws Exception{
        this.context=context;
        this.key=key;
        this.manifest=manifest;
        this.core=core;
        this.scheduling=scheduling;
        directory=MobilePostEngine.folder(key);
        source=new File(directory,manifest.getString("source"));
        totalFrames=Math.round(manifest.getDouble("duration")*30.0);
        totalSamples=Math.round(totalFrames/30.0*48000.0);
    }

    /**
     * Both threads report through here, which is why it is synchronized; state is published only
     * when the value changes, so repeated per-frame calls with the same percentage cost nothing.
     */
    synchronized void update(int value,String message)throws Exception{
        MobilePostEngine.check();
        if(audioFailure!=null)throw new IOException("手机音轨处理未完成，原片保留",audioFailure);
        if(value!=reported){
            reported=value;
            MobilePostEngine.state(key,"rendering",value,message);
        }
    }

    /**
     * Math.max keeps each share monotonic; the sum peaks at 85 + 11 = 96, and run then reports 97
     * for muxing. The message switches once video reaches 85.
     */
    synchronized void updateVideo(int value)throws Exception{
        videoProgress=Math.max(videoProgress,value);
        update(videoProgress+audioProgress,videoProgress<85 ? "手机正在合成画面与字幕" : "手机正在混合口播、音乐与音效");
    }

    synchronized void updateAudio(int value)throws Exception{
        audioProgress=Math.max(audioProgress,value);
        update(videoProgress+audioProgress,videoProgress<85 ? "手机正在合成画面与字幕" : "手机正在混合口播、音乐与音效");
    }

    /**
     * The order is: clear leftovers, start audio on a worker, render video on this thread, wait
     * for audio, mux, validate, rename. The finally block always stops the worker, deletes the
     * part files and attempts to publish metrics.
     */
    void run()throws Exception{
        var videoOut=new File(directory,"video.part.mp4");
        var audioOut=new File(directory,"audio.part.m4a");
        var finalOut=new File(directory,"output.part.mp4");
        // Removes part files left by an earlier attempt so each muxer and the final renameTo start
        // from a clean directory.
        videoOut.delete();audioOut.delete();finalOut.delete();
        long started=System.nanoTime();
        var pool=Executors.newSingleThreadExecutor(r->new Thread(r,"phone-post-audio"));
        // The failure is stored before rethrowing, so the video thread can stop through update
        // without waiting for get.
        var audio=pool.submit(()->{
            var begin=System.nanoTime();
            // Raises the audio share to its full 11 even if the last flush rounded below it.
            try{audio(audioOut);updateAudio(11);}
            catch(Throwable error){audioFailure=error;throw new CompletionException(error);}
            finally{audioNanos=System.nanoTime()-begin;}
        });
        try{
            var videoStart=System.nanoTime();
            video(videoOut);
            videoNanos=System.nanoTime()-videoStart;
            // Marks video complete at 85 regardless of where per-frame rounding stopped.
            updateVideo(85);
            // Blocks until the audio job ends; the cause is unwrapped from ExecutionException so
            // the reported error is the audio one.
            try{audio.get();}
            catch(ExecutionException error){throw new IOException("手机音轨处理未完成，原片保留",error.getCause());}
            update(97,"正在封装成片");
            var muxStart=System.nanoTime();
            mux(videoOut,audioOut,finalOut);
            // Validation runs before the rename, so output.mp4 appears only for a file that passed
            // the checks; its time is counted in muxNanos.
            validate(finalOut);
            muxNanos=System.nanoTime()-muxStart;
            // A last cancellation point, so a job cancelled during validation leaves no
            // output.mp4.
            MobilePostEngine.check();
            if(!finalOut.renameTo(new File(directory,"output.mp4")))throw new IOException("无法保存成片");
        }finally{
            // Interrupts the audio worker if video failed first, then waits until the thread has
            // actually ended, so part files are not deleted while it may still write. A pending
            // interrupt is restored afterwards.
            audio.cancel(true);pool.shutdownNow();
            boolean interrupted=false;
            while(true){try{if(pool.awaitTermination(1,TimeUnit.SECONDS))break;}catch(InterruptedException error){interrupted=true;}}
            if(interrupted)Thread.currentThread().interrupt();
            // After a successful rename, finalOut no longer exists under its part name, so this
            // delete only removes leftovers from failed runs.
            videoOut.delete();audioOut.delete();finalOut.delete();
            try{
                // Starts from the native diagnostics JSON and adds this encoder's counters. Any
                // exception here is swallowed so metrics reporting cannot replace the job's own
                // result or exception.
                var metrics=new org.json.JSONObject(NativeCore.diagnostics(core))
                    .put("duration_seconds",totalFrames/30.0)
                    .put("decoded_frames",decodedFrames).put("rendered_frames",renderedFrames)
                    .put("detected_face_frames",detectedFaceFrames)
                    .put("elapsed_ms",(System.nanoTime()-started)/1_000_000L)
                    .put("video_ms",videoNanos/1_000_000L).put("audio_ms",audioNanos/1_000_000L)
                    .put("mux_ms",muxNanos/1_000_000L).put("decode_ms",decodeNanos/1_000_000L)
                    .put("face_ms",faceNanos/1_000_000L).put("render_ms",renderNanos/1_000_000L)
                    .put("encode_ms",encodeNanos/1_000_000L).put("video_encoder",videoCodec)
                    .put("hardware_encoding",hardwareEncoding).put("encoder_input",encoderInput)
                    .put("video_decoder",videoDecoder).put("hardware_decoding",hardwareDecoding)
                    .put("native_version","0.3.15")
                    .put("face_backend",faceBackend).put("face_fallback",faceFallback)
                    .put("face_verified",faceVerified)
                    .put("encoding",new org.json.JSONObject()
                        .put("bitrate_mode",variableBitrate ? "vbr" : "default")
                        .put("video_bps",12_000_000))
                    .put("compute",scheduling.diagnostics());
                // Lifts selected fields of a "matting" object to the top level when the native
                // diagnostics contain one.
                var matting=metrics.optJSONObject("matting");
                if(matting!=null)metrics.put("matting_backend",matting.optString("backend"))
                    .put("matting_fallback",matting.optBoolean("fallback"))
                    .put("matting_verified",matting.optBoolean("verified"))
                    .put("matting_failure",matting.optString("gpu_failure"));
                MobilePostEngine.performance(key,metrics);
            }catch(Exception ignored){}
        }
    }

    /**
     * Returns the first track whose MIME type starts with prefix, for example "video/" or
     * "audio/". It is used on the source and on both part files.
     */
    static int track(MediaExtractor extractor,String prefix)throws IOException{
        for(int i=0;i<extractor.getTrackCount();i++)if(extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(prefix))return i;
        throw new IOException("原片缺少视频或音轨");
    }

    /**
     * Tries only hardware encoders that report support for the exact format. The system's general
     * encoder search, which may return a software codec, is used only when requireFormat is false.
     * IllegalArgumentException marks an encoder that does not handle this MIME type.
     */
    static MediaCodec videoEncoder(MediaFormat format,boolean requireFormat)throws IOException{
        var mime=format.getString(MediaFormat.KEY_MIME);
        var listed=new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for(var entry:listed.getCodecInfos()){
            if(!entry.isEncoder()||!hardware(entry))continue;
            try{
                if(entry.getCapabilitiesForType(mime).isFormatSupported(format))
                    return MediaCodec.createByCodecName(entry.getName());
            }catch(IllegalArgumentException ignored){}
        }
        if(!requireFormat){
            var name=new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
            if(name!=null)return MediaCodec.createByCodecName(name);
        }
        throw new IOException("这台设备不支持1080P视频编码");
    }

    /**
     * Returns true when a hardware AVC encoder accepts 1080x1920 with either surface or YUV input.
     * Otherwise it returns false only if some other encoder accepts YUV input, and throws if none
     * does; each probe codec is released immediately.
     */
    static boolean checkHardware()throws IOException{
        var format=MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,1080,1920);
        format.setInteger(MediaFormat.KEY_BIT_RATE,12_000_000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE,30);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        for(var color:new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}){
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,color);
            try{videoEncoder(format,true).release();return true;}
            catch(IOException ignored){}
        }
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        videoEncoder(format,false).release();
        return false;
    }

    /**
     * On Android 10 and later this uses the platform's hardware flag; earlier versions treat the
     * Google and Android software codec name prefixes as software.
     */
    static boolean hardware(MediaCodecInfo info){
        var name=info.getName().toLowerCase(Locale.ROOT);
        return Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q
            ? info.isHardwareAccelerated()
            : !name.startsWith("omx.google.")&&!name.startsWith("c2.android.");
    }

    /**
     * Builds a fresh format holding only the listed integer keys present in source. This lets an
     * attempt add KEY_BITRATE_MODE without the setting leaking into the shared template.
     */
    static MediaFormat videoFormatCopy(MediaFormat source){
        var output=MediaFormat.createVideoFormat(source.getString(MediaFormat.KEY_MIME),
            source.getInteger(MediaFormat.KEY_WIDTH),source.getInteger(MediaFormat.KEY_HEIGHT));
        for(var key : new String[]{MediaFormat.KEY_BIT_RATE,MediaFormat.KEY_FRAME_RATE,
            MediaFormat.KEY_I_FRAME_INTERVAL,MediaFormat.KEY_COLOR_FORMAT,
            MediaFormat.KEY_COLOR_STANDARD,MediaFormat.KEY_COLOR_RANGE,MediaFormat.KEY_COLOR_TRANSFER})
            if(source.containsKey(key))output.setInteger(key,source.getInteger(key));
        return output;
    }

    /**
     * Tries encoders in preference order: hardware before software, surface input before YUV, and
     * VBR before the default bitrate mode. The first codec that configures and starts is returned.
     * Every failure releases whatever was created and moves on. The template's color format is
     * overwritten on each pass.
     */
    static VideoInput configureVideo(MediaFormat template)throws IOException{
        var mime=template.getString(MediaFormat.KEY_MIME);
        for(var hardwarePass : new boolean[]{true,false}){
            for(var surfacePreferred : new boolean[]{true,false}){
                template.setInteger(MediaFormat.KEY_COLOR_FORMAT,surfacePreferred
                    ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                    : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                for(var entry : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()){
                    if(!entry.isEncoder()||hardware(entry)!=hardwarePass)continue;
                    for(var vbr : new boolean[]{true,false}){
                        MediaCodec codec=null;CodecSurface surface=null;
                        try{
                            var capabilities=entry.getCapabilitiesForType(mime);
                            var format=videoFormatCopy(template);
                            if(vbr){
                                // Skips the VBR attempt for encoders without VBR support; the same
                                // encoder is then tried once more without a bitrate mode.
                                if(!capabilities.getEncoderCapabilities().isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR))continue;
                                format.setInteger(MediaFormat.KEY_BITRATE_MODE,MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                            }
                            if(!capabilities.isFormatSupported(format))continue;
                            codec=MediaCodec.createByCodecName(entry.getName());
                            codec.configure(format,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
                            // The input surface must be created after configure and before start.
                            if(surfacePreferred)surface=new CodecSurface(codec.createInputSurface());
                            codec.start();
                            return new VideoInput(codec,surface,vbr);
                        }catch(Exception ignored){
                            if(surface!=null)surface.close();
                            if(codec!=null)try{codec.release();}catch(Exception ignoredRelease){}
                        }
                    }
                }
            }
        }
        throw new IOException("这台手机暂不支持1080P视频编码");
    }

    /**
     * Decodes the source video and maps its pictures onto the fixed 30 fps output timeline. Each
     * output frame is rendered from the most recently decoded picture, so frames are repeated or
     * dropped depending on the source rate.
     */
    void video(File output)throws Exception{
        var extractor=new MediaExtractor();
        MediaCodec decoder=null;
        // frame holds the converted source picture used for face detection; beauty receives each
        // rendered output frame that is sent to the encoder.
        Bitmap frame=Bitmap.createBitmap(1080,1920,Bitmap.Config.ARGB_8888);
        Bitmap beauty=Bitmap.createBitmap(1080,1920,Bitmap.Config.ARGB_8888);
        PhoneFaceLandmarks landmarker=null;MPImage image=null;
        // Requested encoder format: 12 Mbit/s, 30 fps, one keyframe per second, BT.601
        // limited-range SDR.
        var format=MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,1080,1920);
        format.setInteger(MediaFormat.KEY_BIT_RATE,12_000_000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE,30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,1);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_COLOR_STANDARD,MediaFormat.COLOR_STANDARD_BT601_NTSC);
        format.setInteger(MediaFormat.KEY_COLOR_RANGE,MediaFormat.COLOR_RANGE_LIMITED);
        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER,MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
        try(var encoder=new Encoded(format,output,true)){
            // Opened only for surface encoding and closed in the inner finally, before the Encoded
            // resources are released.
            var surfaceInput=encoder.surface!=null ? encoder.surface.new Current() : null;
            try{
                videoCodec=encoder.codec.getName();
                encoderInput=encoder.surface==null?"yuv":"surface";
                variableBitrate=encoder.vbr;
                var encoderName=videoCodec.toLowerCase(Locale.ROOT);
                // Same hardware test as hardware(), applied to the encoder that configureVideo
                // chose.
                hardwareEncoding=Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q
                    ? encoder.codec.getCodecInfo().isHardwareAccelerated()
                    : !encoderName.startsWith("omx.google.")&&!encoderName.startsWith("c2.android.");
                extractor.setDataSource(source.getPath());
                int index=track(extractor,"video/");extractor.selectTrack(index);
                var input=extractor.getTrackFormat(index);
                // The decoder output stays unrotated; the rotation is applied in the native frame conversion.
                int rotation=input.containsKey(MediaFormat.KEY_ROTATION)?input.getInteger(MediaFormat.KEY_ROTATION):0;
                // The rotation is kept in the local variable and passed with every frame to
                // decodeFrame.
                input.setInteger(MediaFormat.KEY_ROTATION,0);
                // Requests flexible YUV output so getOutputImage can expose the three planes that
                // decodeFrame reads.
                input.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                decoder=MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
                decoder.configure(input,null,null,0);decoder.start();
                videoDecoder = decoder.getName();
                hardwareDecoding = hardware(decoder.getCodecInfo());
                // The landmarker and the image wrapping frame exist only when beauty is enabled.
                // Without them, decodeFrame receives null instead of the bitmap, and mesh stays
                // null.
                if(manifest.getJSONObject("beauty").optBoolean("enabled")){
                    landmarker=new PhoneFaceLandmarks(context,new File(directory,manifest.getString("face_model")).getPath());
                    faceBackend = landmarker.backend();
                    faceFallback = landmarker.fallback();
                    image=new BitmapImageBuilder(frame).build();
                }
                // expected is the next output frame index; first is the presentation time of the
                // first decoded picture and serves as time zero.
                float[] mesh=null;long expected=0,first=-1;
                var feed=new DecoderFeed();var info=new MediaCodec.BufferInfo();
                // The deadline is pushed 30 s ahead whenever the decoder produces a buffer, so the
                // timeout fires only after 30 s with no output at all.
                boolean inputDone=false,outputDone=false,anyFrame=false;long deadline=System.nanoTime()+30_000_000_000L;
                while(!outputDone){
                    MobilePostEngine.check();
                    // Feeds up to 8 compressed samples per loop until the extractor is exhausted.
                    if(!inputDone){feed.fill(decoder,extractor);inputDone=feed.done;}
                    int slot=decoder.dequeueOutputBuffer(info,10_000);
                    if(slot>=0){
                        deadline=System.nanoTime()+30_000_000_000L;
                        // Empty buffers, such as a bare end-of-stream marker, skip conversion but
                        // still reach the completion check below.
                        if(info.size>0){
                            long begin=System.nanoTime();
                            var decodedImage=decoder.getOutputImage(slot);
                            if(decodedImage==null)throw new IOException("这台手机的解码器不支持本地后期帧读取");
                            try{
                                var planes=decodedImage.getPlanes();
                                var crop=decodedImage.getCropRect();
                                    NativeCore.decodeFrame(core,
                                    planes[0].getBuffer().slice(),planes[1].getBuffer().slice(),planes[2].getBuffer().slice(),
                                    planes[0].getRowStride(),planes[1].getRowStride(),planes[2].getRowStride(),
                                    planes[1].getPixelStride(),planes[2].getPixelStride(),decodedImage.getWidth(),decodedImage.getHeight(),
                                    crop.left,crop.top,crop.width(),crop.height(),rotation,
                                    decoder.getOutputFormat().containsKey(MediaFormat.KEY_COLOR_STANDARD)
                                    ? decoder.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_STANDARD)
                                    : MediaFormat.COLOR_STANDARD_BT709,
                                    decoder.getOutputFormat().containsKey(MediaFormat.KEY_COLOR_RANGE)
                                    ? decoder.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_RANGE)
                                    : MediaFormat.COLOR_RANGE_LIMITED,
                                    landmarker==null?null:frame);
                            }finally{decodedImage.close();decodeNanos+=System.nanoTime()-begin;decodedFrames++;}
                            if(first<0)first=info.presentationTimeUs;
                            // Pictures stamped before the first one are clamped to 0 s instead of
                            // going negative.
                            double pictureSeconds=Math.max(0,(info.presentationTimeUs-first)/1_000_000.0);
                            long faceBegin=System.nanoTime();
                            if(landmarker!=null){
                                // The detector receives the picture time in milliseconds.
                                var facial = landmarker.detect(image,Math.max(0,Math.round(pictureSeconds*1000.0)));
                                faceBackend = landmarker.backend();
                                faceFallback = landmarker.fallback();
                                faceVerified = landmarker.verified();
                                // Only the first detected face is used; its n points are flattened
                                // into 3n floats as x, y, z triples. A frame with no face clears
                                // mesh.
                                if(!facial.faceLandmarks().isEmpty()){
                                    detectedFaceFrames++;
                                    var points=facial.faceLandmarks().get(0);mesh=new float[points.size()*3];
                                    for(int i=0;i<points.size();i++){mesh[i*3]=points.get(i).x();mesh[i*3+1]=points.get(i).y();mesh[i*3+2]=points.get(i).z();}
                                }else mesh=null;
                            }else mesh=null;
                            faceNanos+=System.nanoTime()-faceBegin;
                            // Emits every output frame whose time index/30 is at or before this
                            // picture. For a 25 fps source, pictures at 0, 0.04 and 0.08 s emit
                            // frames 0, 1 (0.033 s) and 2 (0.067 s). A 60 fps picture at 0.0167 s
                            // emits nothing. The 0.00001 term absorbs rounding when the two times
                            // coincide.
                            while(expected<totalFrames&&expected/30.0<=pictureSeconds+0.00001){
                                renderFrame(encoder,frame,beauty,mesh,expected++);
                            }
                            anyFrame=true;
                        }
                        // Decoding stops as soon as all frames are emitted, even if the source is
                        // longer, or when the decoder signals end of stream.
                        outputDone=expected>=totalFrames||(info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0;
                        decoder.releaseOutputBuffer(slot,false);
                    }
                    if(System.nanoTime()>deadline)throw new IOException("原片读取超时");
                }
                if(!anyFrame)throw new IOException("原片没有有效画面");
                // Frames after the last decoded picture repeat it.
                while(expected<totalFrames)renderFrame(encoder,frame,beauty,mesh,expected++);
                // End-of-stream is stamped at the full output duration; 301 frames give 10,033,333
                // µs.
                encoder.finish(Math.round(totalFrames/30.0*1_000_000));
            }finally{
                if(surfaceInput!=null)surfaceInput.close();
            }
        }
        finally{
            if(landmarker!=null)landmarker.close();
            if(image!=null)image.close();
            // stop may throw if the decoder never started or already failed; release still runs.
            if(decoder!=null){try{decoder.stop();}catch(Exception ignored){}decoder.release();}
            extractor.release();frame.recycle();beauty.recycle();
        }
    }

    /**
     * Renders frame frameIndex at time frameIndex/30 into beauty with the current mesh, which may
     * be null, then hands it to the encoder. scheduling.reportFrame receives the combined render
     * and encode time.
     */
    void renderFrame(Encoded encoder,Bitmap frame,Bitmap beauty,float[] mesh,long frameIndex)throws Exception{
        // Video progress scales linearly to 85; frame 150 of 300 reports 42.
        updateVideo((int)(85L*frameIndex/Math.max(1,totalFrames)));
        long renderStarted=System.nanoTime();
        NativeCore.frameCached(core,beauty,frameIndex/30.0,mesh);
        renderNanos+=System.nanoTime()-renderStarted;
        long begin=System.nanoTime();
        if(encoder.surface!=null){
            // Surface input: presentation time is frameIndex/30 in µs, so frame 45 is stamped
            // 1,500,000. Draining is non-blocking here.
            encoder.surface.frame(beauty,Math.round(frameIndex/30.0*1_000_000));
            encoder.drain(false);
            encodeNanos+=System.nanoTime()-begin;
            renderedFrames++;
            scheduling.reportFrame(System.nanoTime()-renderStarted);
            return;
        }
        // input() waits for a free buffer while draining output, so a full encoder does not stall
        // this call.
        int slot=encoder.input();var image=encoder.codec.getInputImage(slot);
        if(image==null)throw new IOException("这台手机的编码器不支持后期帧输入");
        try{
            var planes=image.getPlanes();
            NativeCore.encodeYuv(beauty,planes[0].getBuffer().slice(),planes[1].getBuffer().slice(),planes[2].getBuffer().slice(),
                planes[0].getRowStride(),planes[1].getRowStride(),planes[2].getRowStride(),planes[1].getPixelStride(),planes[2].getPixelStride());
        }finally{image.close();}
        // 1920*1080*3/2 = 3,110,400 bytes, the size of one 4:2:0 frame of this resolution.
        encoder.codec.queueInputBuffer(slot,0,1920*1080*3/2,Math.round(frameIndex/30.0*1_000_000),0);
        encoder.drain(false);
        encodeNanos+=System.nanoTime()-begin;
        renderedFrames++;
        scheduling.reportFrame(System.nanoTime()-renderStarted);
    }

    /**
     * Decodes the source audio track and produces exactly totalSamples stereo frames at 48 kHz.
     * Output is truncated if the source runs longer and padded with silence if it runs short.
     */
    void audio(File output)throws Exception{
        var format=MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,48000,2);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE,192_000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,8192);
        var extractor=new MediaExtractor();MediaCodec decoder=null;
        try(var encoder=new Encoded(format,output,false)){
            extractor.setDataSource(source.getPath());
            int index=track(extractor,"audio/");extractor.selectTrack(index);
            var input=extractor.getTrackFormat(index);
            // Asks for 16-bit PCM; the format actually delivered is read when the decoder reports
            // INFO_OUTPUT_FORMAT_CHANGED.
            input.setInteger(MediaFormat.KEY_PCM_ENCODING,AudioFormat.ENCODING_PCM_16BIT);
            int sampleRate=input.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels=input.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            if(channels<1||channels>2)throw new IOException("手机后期仅支持单声道或双声道口播");
            decoder=MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
            decoder.configure(input,null,null,0);decoder.start();
            var writer=new AudioWriter(encoder);var feed=new DecoderFeed();
            var info=new MediaCodec.BufferInfo();boolean inputDone=false,outputDone=false;
            // sourcePosition is the position, in input frames, of the next 48 kHz output sample.
            int encoding=AudioFormat.ENCODING_PCM_16BIT;double sourcePosition=0;
            long inputFrames=0;float previousLeft=0,previousRight=0;
            long deadline=System.nanoTime()+30_000_000_000L;
            while(!outputDone){
                MobilePostEngine.check();
                if(!inputDone){feed.fill(decoder,extractor);inputDone=feed.done;}
                int slot=decoder.dequeueOutputBuffer(info,10_000);
                if(slot==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                    var outputFormat=decoder.getOutputFormat();
                    sampleRate=outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels=outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    encoding=outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)?outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING):AudioFormat.ENCODING_PCM_16BIT;
                    if(channels<1||channels>2||(encoding!=AudioFormat.ENCODING_PCM_16BIT&&encoding!=AudioFormat.ENCODING_PCM_FLOAT))throw new IOException("Unsupported decoded audio");
                }else if(slot>=0){
                    deadline=System.nanoTime()+30_000_000_000L;
                    // Little-endian matches the native order of decoded PCM; the position and
                    // limit restrict reading to this buffer's valid bytes.
                    var buffer=decoder.getOutputBuffer(slot).order(ByteOrder.LITTLE_ENDIAN);
                    ((Buffer)buffer).position(info.offset);((Buffer)buffer).limit(info.offset+info.size);
                    int bytes=encoding==AudioFormat.ENCODING_PCM_FLOAT?4:2;
                    // Reads one interleaved input frame per iteration; mono input is duplicated to
                    // both output channels.
                    while(buffer.remaining()>=channels*bytes){
                        float left,right;
                        if(encoding==AudioFormat.ENCODING_PCM_FLOAT)left=buffer.getFloat();
                        else left=buffer.getShort()/32768.0f;
                        if(channels==1)right=left;
                        else if(encoding==AudioFormat.ENCODING_PCM_FLOAT)right=buffer.getFloat();
                        else right=buffer.getShort()/32768.0f;
                        // On the first input frame the previous values equal the current ones, so
                        // the earliest output samples are not blended toward silence.
                        if(inputFrames==0){
                            previousLeft=left;previousRight=right;
                        }
                        // Linear resampling from the decoded rate to 48 kHz.
                        while(sourcePosition<=inputFrames&&writer.written+writer.filled/2<totalSamples){
                            // Blend 0 yields the previous input sample and blend 1 yields the
                            // current one. For example, sourcePosition = 4.3 with inputFrames = 5 gives
                            // blend 0.3 between samples 4 and 5.
                            double blend=Math.max(0,Math.min(1,sourcePosition-(inputFrames-1)));
                            writer.sample((float)(previousLeft*(1-blend)+left*blend),
                                (float)(previousRight*(1-blend)+right*blend));
                            // The step is the input-to-output rate ratio: 44100 Hz gives 0.91875
                            // per output sample, and 24000 Hz gives 0.5, so two output samples are
                            // produced per input frame.
                            sourcePosition+=sampleRate/48000.0;
                        }
                        inputFrames++;
                        previousLeft=left;previousRight=right;
                    }
                    // written + filled/2 counts every stereo frame accepted so far, including
                    // those still pending.
                    outputDone=writer.written+writer.filled/2>=totalSamples||(info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0;
                    decoder.releaseOutputBuffer(slot,false);
                }
                if(System.nanoTime()>deadline)throw new IOException("口播音轨读取超时");
            }
            // Fails if the audio track decoded to nothing, instead of producing an all-silent
            // track.
            if(inputFrames==0)throw new IOException("原片没有有效音轨");
            // Pads the rest of the track with silence.
            while(writer.written+writer.filled/2<totalSamples)writer.sample(0f,0f);
            // Pending samples must be flushed before end-of-stream is queued, or the last up to
            // 2048 frames would be lost.
            writer.flush();encoder.finish(Math.round(totalSamples/48000.0*1_000_000));
        }finally{
            if(decoder!=null){try{decoder.stop();}catch(Exception ignored){}decoder.release();}
            extractor.release();
        }
    }

    /**
     * done becomes true once the end-of-stream flag has been queued, after which fill does
     * nothing.
     */
    static final class DecoderFeed{
        boolean done=false;
        void fill(MediaCodec decoder,MediaExtractor extractor)throws Exception{
            // Queues at most 8 samples per call, and returns as soon as no input buffer is free
            // (timeout 0), so the caller's output polling is never starved.
            for(int i=0;i<8&&!done;i++){
                MobilePostEngine.check();
                int slot=decoder.dequeueInputBuffer(0);if(slot<0)return;
                int size=extractor.readSampleData(decoder.getInputBuffer(slot),0);
                if(size<0){decoder.queueInputBuffer(slot,0,0,0,MediaCodec.BUFFER_FLAG_END_OF_STREAM);done=true;}
                else{decoder.queueInputBuffer(slot,0,size,extractor.getSampleTime(),0);extractor.advance();}
            }
        }
    }

    /**
     * Inner class because it uses the outer totalSamples, core and updateAudio. pending holds
     * interleaved left/right floats: 4096 floats, or 2048 stereo frames. written counts frames
     * already queued to the encoder, and filled counts floats not yet queued.
     */
    final class AudioWriter{
        final Encoded encoder;long written=0;float[] pending=new float[4096];int filled=0;
        AudioWriter(Encoded encoder){this.encoder=encoder;}
        void sample(float left,float right)throws Exception{
            // Samples past totalSamples are dropped silently, which caps the track length.
            if(written+filled/2>=totalSamples)return;
            pending[filled++]=left;pending[filled++]=right;
            if(filled==pending.length)flush();
        }
        /**
         * Splits pending across as many encoder input buffers as needed. Each float becomes a
         * 2-byte short, so a buffer of B bytes takes B/2 values; B/4*2 keeps that count even. For
         * example, an 8192-byte buffer takes 4096 floats, or 2048 frames.
         */
        void flush()throws Exception{
            if(filled==0)return;
            int offset=0;
            while(offset<filled){
                int slot=encoder.input();var buffer=encoder.codec.getInputBuffer(slot);
                ((Buffer)buffer).clear();buffer.order(ByteOrder.LITTLE_ENDIAN);
                int count=Math.min(filled-offset,buffer.remaining()/4*2);
                if(count<2)throw new IOException("Audio encoder buffer too small");
                var mixed=Arrays.copyOfRange(pending,offset,offset+count);
                long startSample=written;
                // The chunk goes to NativeCore.audio with its frame count and absolute starting
                // sample; the array is then clamped to [-1, 1] and scaled by 32767.
                NativeCore.audio(core,mixed,count/2,startSample);
                for(var value:mixed)buffer.putShort((short)Math.round(Math.max(-1f,Math.min(1f,value))*32767));
                // The timestamp comes from the starting sample; 96000 samples map to 2,000,000 µs.
                encoder.codec.queueInputBuffer(slot,0,count*2,Math.round(startSample/48000.0*1_000_000),0);
                offset+=count;written+=count/2;encoder.drain(false);
            }
            filled=0;
            // Audio progress scales to 11 by frames queued.
            updateAudio((int)(11L*written/Math.max(1,totalSamples)));
        }
    }

    /**
     * Owns one encoder, its single-track muxer and, for surface video, the input surface. The
     * muxer track is added and the muxer started on the first INFO_OUTPUT_FORMAT_CHANGED, since a
     * MediaMuxer needs its tracks before start.
     */
    static final class Encoded implements AutoCloseable{
        final MediaCodec codec;final MediaMuxer muxer;int track=-1;boolean started=false,ended=false;
        final CodecSurface surface;final boolean vbr;final MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
        /**
         * On failure, any surface or codec already created is released. IOExceptions pass through
         * unchanged, and other errors are wrapped in an IOException.
         */
        Encoded(MediaFormat format,File output,boolean video)throws IOException{
            MediaCodec codecValue=null;CodecSurface surfaceValue=null;boolean vbrValue=false;
            try{
                if(video){
                    var input=AndroidEncoder.configureVideo(format);
                    codecValue=input.codec;surfaceValue=input.surface;vbrValue=input.vbr;
                }else{
                    codecValue=MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
                    codecValue.configure(format,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
                    codecValue.start();
                }
                muxer=new MediaMuxer(output.getPath(),MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }catch(Exception error){
                if(surfaceValue!=null)surfaceValue.close();
                if(codecValue!=null)codecValue.release();
                if(error instanceof IOException)throw (IOException)error;
                throw new IOException("手机编码器初始化失败",error);
            }
            codec=codecValue;surface=surfaceValue;vbr=vbrValue;
        }
        /**
         * With end false, it returns as soon as no output is ready, so the caller keeps feeding.
         * With end true, it polls every 10 ms until the end-of-stream buffer arrives, failing
         * after 30 s.
         */
        void drain(boolean end)throws Exception{
            long deadline=System.nanoTime()+30_000_000_000L;
            while(true){
                MobilePostEngine.check();
                int slot=codec.dequeueOutputBuffer(info,end?10_000:0);
                if(slot==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                    if(started)throw new IOException("Encoder format changed twice");
                    track=muxer.addTrack(codec.getOutputFormat());muxer.start();started=true;
                }else if(slot>=0){
                    var buffer=codec.getOutputBuffer(slot);
                    // Codec-config buffers are not written as samples; the muxer gets that data
                    // from the output format added at INFO_OUTPUT_FORMAT_CHANGED.
                    if((info.flags&MediaCodec.BUFFER_FLAG_CODEC_CONFIG)!=0)info.size=0;
                    if(info.size>0){
                        if(!started)throw new IOException("Missing encoder format");
                        ((Buffer)buffer).position(info.offset);((Buffer)buffer).limit(info.offset+info.size);
                        muxer.writeSampleData(track,buffer,info);
                    }
                    ended=(info.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0;
                    codec.releaseOutputBuffer(slot,false);
                    if(ended)return;
                }else if(slot==MediaCodec.INFO_TRY_AGAIN_LATER){
                    if(!end)return;
                }
                if(System.nanoTime()>deadline)throw new IOException("手机编码超时，请稍后重试");
            }
        }
        /**
         * Drains before each attempt so a full output queue cannot block input; it fails if no
         * input buffer frees up within 30 s.
         */
        int input()throws Exception{
            long deadline=System.nanoTime()+30_000_000_000L;
            while(true){
                MobilePostEngine.check();drain(false);
                int slot=codec.dequeueInputBuffer(10_000);if(slot>=0)return slot;
                if(System.nanoTime()>deadline)throw new IOException("手机编码器无响应");
            }
        }
        /**
         * Surface encoders end via signalEndOfInputStream; buffer encoders get an empty buffer
         * carrying the end-of-stream flag and the final timestamp. Either way, drain(true) then
         * writes everything left.
         */
        void finish(long timestamp)throws Exception{
            if(surface!=null){
                codec.signalEndOfInputStream();
            }else{
                int slot=input();
                codec.queueInputBuffer(slot,0,0,timestamp,MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(true);
        }
        /**
         * Releases in order: surface, codec, then muxer. Stop errors are ignored so release still
         * happens, and the muxer is stopped only if it was started.
         */
        @Override public void close(){
            if(surface!=null)surface.close();
            try{codec.stop();}catch(Exception ignored){}codec.release();
            try{if(started)muxer.stop();}catch(Exception ignored){}muxer.release();
        }
    }

    /**
     * Copies compressed samples from both part files into one MP4 without re-encoding. The earlier
     * timestamp goes first, and video wins ties; for example, audio at 21,333 µs is written before
     * video at 33,333 µs. An exhausted track leaves the other to finish alone.
     */
    void mux(File video,File audio,File output)throws Exception{
        var videoExtractor=new MediaExtractor();var audioExtractor=new MediaExtractor();
        var muxer=new MediaMuxer(output.getPath(),MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        var started=false;
        try{
            videoExtractor.setDataSource(video.getPath());audioExtractor.setDataSource(audio.getPath());
            int videoTrack=track(videoExtractor,"video/");int audioTrack=track(audioExtractor,"audio/");
            videoExtractor.selectTrack(videoTrack);audioExtractor.selectTrack(audioTrack);
            int videoOut=muxer.addTrack(videoExtractor.getTrackFormat(videoTrack));int audioOut=muxer.addTrack(audioExtractor.getTrackFormat(audioTrack));
            muxer.start();started=true;
            // One 8 MiB direct buffer is reused for every sample.
            var buffer=ByteBuffer.allocateDirect(8*1024*1024);var info=new MediaCodec.BufferInfo();
            while(videoExtractor.getSampleTime()>=0||audioExtractor.getSampleTime()>=0){
                MobilePostEngine.check();
                boolean useVideo=audioExtractor.getSampleTime()<0||(videoExtractor.getSampleTime()>=0&&videoExtractor.getSampleTime()<=audioExtractor.getSampleTime());
                var extractor=useVideo?videoExtractor:audioExtractor;((Buffer)buffer).clear();
                int size=extractor.readSampleData(buffer,0);if(size<0)break;
                info.set(0,size,extractor.getSampleTime(),extractor.getSampleFlags());
                muxer.writeSampleData(useVideo?videoOut:audioOut,buffer,info);extractor.advance();
            }
        }finally{
            try{if(started)muxer.stop();}catch(Exception ignored){}muxer.release();videoExtractor.release();audioExtractor.release();
        }
    }

    /**
     * Accepts the file only if it is 1080x1920, contains audio and lasts within 0.15 s of the
     * manifest duration: 10.1 s passes for 10.0 s, 10.2 s fails. Missing metadata makes the
     * parsing throw, which also fails the job.
     */
    void validate(File output)throws Exception{
        var retriever=new MediaMetadataRetriever();
        try{
            retriever.setDataSource(output.getPath());
            int width=Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height=Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            double duration=Double.parseDouble(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/1000.0;
            if(width!=1080||height!=1920||Math.abs(duration-manifest.getDouble("duration"))>0.15||
                !"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)))throw new IOException("手机成片尺寸或音画时长校验未通过");
        }finally{retriever.release();}
    }

    /**
     * Carries configureVideo's chosen codec, optional input surface and bitrate mode into the
     * Encoded constructor.
     */
    static final class VideoInput{
        final MediaCodec codec;final CodecSurface surface;final boolean vbr;
        VideoInput(MediaCodec codec,CodecSurface surface,boolean vbr){this.codec=codec;this.surface=surface;this.vbr=vbr;}
    }
}

package app.recorder;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the screen of a MediaProjection into an MP4 file. A video encoder, asked for by name,
 * reads its input surface, which a VirtualDisplay of the projection fills; with an AudioConfig,
 * AudioRecord feeds an AAC encoder too. One worker thread drains both encoders into MediaMuxer.
 * release() ends the recording and reports it once through callback.
 */
public class ScreenEncoder {

    public interface EncoderCallback {
        /**
         * Called once when the recording ends: e is null when the file was finished normally.
         * isRetryLevel is true when it failed while starting, before anything was recorded.
         */
        void onError(Throwable e, File file, boolean isRetryLevel, String codec, AtomicBoolean isDefaultCodec,
                     int width, int height, int frameRate, int bitRate);
    }

    // How long the encoders get to hand over their last frames after a stop.
    public static final long STOP_TIMEOUT_MS = 1000;
    public static final long DEQUEUE_TIMEOUT_US = 10000;
    // One AAC frame of 16-bit mono samples per input buffer.
    public static final int AUDIO_CHUNK = 2048;

    public EncoderCallback callback;
    public final VideoFormat videoFormat;
    public final AudioConfig audioConfig;
    public final int densityDpi;
    public final MediaProjection projection;
    public final String path;
    // Set when the named encoder could not be made and the platform's default for the type is used.
    public final AtomicBoolean isDefaultCodec = new AtomicBoolean(false);
    public String codecName;

    public MediaCodec videoCodec;
    public MediaCodec audioCodec;
    public AudioRecord audioRecord;
    public MediaMuxer muxer;
    public VirtualDisplay virtualDisplay;
    public Thread thread;
    public volatile boolean stopRequested;
    public boolean released;
    public volatile Throwable error;
    public boolean retryLevel;
    public int videoTrack = -1;
    public int audioTrack = -1;
    public boolean muxerStarted;
    public long lastAudioTimeUs;
    // Samples that come before every track's format is known wait here for the muxer to start.
    public final List<Object[]> pending = new ArrayList<>();

    public ScreenEncoder(VideoFormat videoFormat, AudioConfig audioConfig, int densityDpi,
                         MediaProjection projection, String path) {
        this.videoFormat = videoFormat;
        this.audioConfig = audioConfig;
        this.densityDpi = densityDpi;
        this.projection = projection;
        this.path = path;
        this.codecName = videoFormat.codecName;
    }

    public void start() {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(videoFormat.mime, videoFormat.width, videoFormat.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, videoFormat.bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, videoFormat.frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoCodec = createVideoCodec();
            videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface surface = videoCodec.createInputSurface();

            if (audioConfig != null) {
                int channelMask = audioConfig.channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
                int bufferSize = Math.max(AudioRecord.getMinBufferSize(audioConfig.sampleRate, channelMask,
                        AudioFormat.ENCODING_PCM_16BIT), AUDIO_CHUNK) * 2;
                audioRecord = new AudioRecord(audioConfig.source, audioConfig.sampleRate, channelMask,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                MediaFormat audioFormat = MediaFormat.createAudioFormat(audioConfig.mime, audioConfig.sampleRate,
                        audioConfig.channels);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioConfig.bitRate);
                audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_CHUNK);
                audioCodec = MediaCodec.createEncoderByType(audioConfig.mime);
                audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }

            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            virtualDisplay = projection.createVirtualDisplay("ScreenEncoder", videoFormat.width, videoFormat.height,
                    densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, surface, null, null);
            if (virtualDisplay == null) {
                throw new IllegalStateException("The screen could not be mirrored");
            }
            videoCodec.start();
            if (audioCodec != null) {
                audioCodec.start();
                audioRecord.startRecording();
            }
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    encode();
                }
            }, "ScreenEncoder");
            thread.start();
        } catch (Exception e) {
            error = e;
            retryLevel = true;
            release();
        }
    }

    /**
     * Stops the recording, finishes the file and tells callback. Later calls do nothing, so the
     * callback may call it again.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        stopRequested = true;
        if (thread != null) {
            try {
                thread.join(STOP_TIMEOUT_MS * 2);
            } catch (InterruptedException ignored) {
            }
        }
        Throwable e = error;
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
                // It was never started.
            }
            audioRecord.release();
        }
        for (MediaCodec codec : new MediaCodec[]{videoCodec, audioCodec}) {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (IllegalStateException ignored) {
                    // It was never started.
                }
                codec.release();
            }
        }
        if (muxer != null) {
            try {
                if (muxerStarted) {
                    muxer.stop();
                } else if (e == null) {
                    e = new IllegalStateException("Nothing was recorded");
                }
            } catch (Exception stopError) {
                e = e != null ? e : stopError;
            }
            muxer.release();
        }
        if (callback != null) {
            callback.onError(e, new File(path), retryLevel, codecName, isDefaultCodec, videoFormat.width,
                    videoFormat.height, videoFormat.frameRate, videoFormat.bitRate);
        }
    }

    public MediaCodec createVideoCodec() throws IOException {
        if (!TextUtils.isEmpty(videoFormat.codecName)) {
            try {
                return MediaCodec.createByCodecName(videoFormat.codecName);
            } catch (IllegalArgumentException | IOException e) {
                // This device has no encoder of that name: the type's default is used below.
            }
        }
        isDefaultCodec.set(true);
        MediaCodec codec = MediaCodec.createEncoderByType(videoFormat.mime);
        codecName = codec.getName();
        return codec;
    }

    /**
     * The worker: feeds sound and drains both encoders until a stop has let them hand over their
     * last frames, or STOP_TIMEOUT_MS after it.
     */
    public void encode() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean videoEnded = false;
        boolean audioEnded = audioCodec == null;
        boolean audioEndQueued = false;
        long deadline = 0;
        try {
            while (!videoEnded || !audioEnded) {
                if (stopRequested && deadline == 0) {
                    deadline = System.currentTimeMillis() + STOP_TIMEOUT_MS;
                    videoCodec.signalEndOfInputStream();
                }
                if (deadline != 0 && System.currentTimeMillis() > deadline) {
                    break;
                }
                if (!audioEnded) {
                    if (!audioEndQueued) {
                        audioEndQueued = feedAudio(deadline != 0);
                    }
                    audioEnded = drain(audioCodec, true, info);
                }
                if (!videoEnded) {
                    videoEnded = drain(videoCodec, false, info);
                }
            }
        } catch (Throwable e) {
            error = e;
            // A failure while recording ends it on the main thread, unless a stop already waits.
            if (!stopRequested) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        release();
                    }
                });
            }
        }
    }

    /**
     * Reads one chunk of sound into the audio encoder, or its end when ending. Returns true once
     * the end is queued.
     */
    public boolean feedAudio(boolean ending) {
        int index = audioCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        if (index < 0) {
            return false;
        }
        // Sound is stamped on the same clock as the frames of the input surface.
        long timeUs = Math.max(System.nanoTime() / 1000, lastAudioTimeUs + 1);
        lastAudioTimeUs = timeUs;
        if (ending) {
            audioCodec.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        ByteBuffer buffer = audioCodec.getInputBuffer(index);
        buffer.clear();
        int read = audioRecord.read(buffer, Math.min(buffer.capacity(), AUDIO_CHUNK));
        if (read < 0) {
            throw new IllegalStateException("Sound could not be read: " + read);
        }
        audioCodec.queueInputBuffer(index, 0, read, timeUs, 0);
        return false;
    }

    /**
     * Moves what the encoder has ready into the muxer. Returns true when its last buffer came.
     */
    public boolean drain(MediaCodec codec, boolean audio, MediaCodec.BufferInfo info) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                int track = muxer.addTrack(codec.getOutputFormat());
                if (audio) {
                    audioTrack = track;
                } else {
                    videoTrack = track;
                }
                // The muxer starts once every track is known; the samples held back follow.
                if (videoTrack >= 0 && (audioCodec == null || audioTrack >= 0)) {
                    muxer.start();
                    muxerStarted = true;
                    for (Object[] sample : pending) {
                        writeSample((Boolean) sample[0], (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
                    }
                    pending.clear();
                }
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // Codec config travels in the track's format, not as a sample.
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    if (muxerStarted) {
                        writeSample(audio, data, info);
                    } else {
                        ByteBuffer copy = ByteBuffer.allocateDirect(info.size);
                        copy.put(data).flip();
                        MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
                        copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                        pending.add(new Object[]{audio, copy, copyInfo});
                    }
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
    }

    public void writeSample(boolean audio, ByteBuffer data, MediaCodec.BufferInfo info) {
        muxer.writeSampleData(audio ? audioTrack : videoTrack, data, info);
    }
}

package app.recorder;

import android.media.MediaFormat;
import android.media.MediaRecorder;

/**
 * The sound ScreenEncoder records: the same defaults as the MediaRecorder path (microphone, mono,
 * 44100 Hz, AAC at 130000 bps).
 */
public class AudioConfig {
    public int source = MediaRecorder.AudioSource.MIC;
    public int channels = 1;
    public int sampleRate = 44100;
    public int bitRate = 130000;
    public String mime = MediaFormat.MIMETYPE_AUDIO_AAC;

    public AudioConfig() {
    }
}

package app.recorder;

/**
 * What ScreenEncoder records: the size, rates and the encoder to ask for by name.
 */
public class VideoFormat {
    public int width;
    public int height;
    public int bitRate;
    public int frameRate;
    public String codecName;
    public String mime;

    public VideoFormat(int width, int height, int bitRate, int frameRate, String codecName, String mime) {
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.codecName = codecName;
        this.mime = mime;
    }
}

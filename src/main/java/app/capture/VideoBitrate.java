/*
 * Bitrate choices, each with a display label and a value.
 */
package app.capture;

public enum VideoBitrate {

    /**
     * Each value is the label's megabytes times 1048576, for example 3.5 × 1048576 = 3670016.
     */
    BITRATE_12_0MB("12 MB", 12582912),
    BITRATE_8_0MB("8 MB", 8388608),
    BITRATE_5_0MB("5 MB", 5242880),
    BITRATE_4_0MB("4 MB", 4194304),
    BITRATE_3_5MB("3.5 MB", 3670016),
    BITRATE_3_0MB("3.0 MB", 3145728),
    BITRATE_2_5MB("2.5 MB", 2621440),
    BITRATE_2_0MB("2 MB", 2097152),
    BITRATE_1_5MB("1.5 MB", 1572864),
    BITRATE_1_0MB("1 MB", 1048576),
    BITRATE_0_5MB("0.5 MB", 524288);

    public final String label;
    public final int bytes;

    VideoBitrate(String label, int bytes) {
        this.label = label;
        this.bytes = bytes;
    }

}

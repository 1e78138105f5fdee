package lib.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the device's codecs through MediaCodecList.
 */
public class CodecFinder {

    /**
     * The encoders that take the given mime type, in the order the platform lists them.
     */
    public static MediaCodecInfo[] findEncoders(String mime) {
        List<MediaCodecInfo> encoders = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    encoders.add(info);
                    break;
                }
            }
        }
        return encoders.toArray(new MediaCodecInfo[0]);
    }
}

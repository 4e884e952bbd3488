package com.alrivel.doweing.fragment.group;

import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the device's encoders (MediaCodecList) can do for a screen recording: the encoders of a
 * MIME type, the sizes, frame rates and bitrates they take, and the MediaRecorder output formats
 * for which there is a video encoder.
 */
public class ScreenRecorderCodecInfo {

    /**
     * MediaRecorder.OutputFormat names with the video MIME types each one holds, MP4 first.
     */
    private static final String[][] VIDEO_FORMATS = {
            {"MPEG_4", MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_VIDEO_MPEG4},
            {"THREE_GPP", MediaFormat.MIMETYPE_VIDEO_H263, MediaFormat.MIMETYPE_VIDEO_AVC},
            {"WEBM", MediaFormat.MIMETYPE_VIDEO_VP8},
    };

    private final MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();

    public boolean isMimeTypeSupported(String mimeType) {
        return !getEncoders(mimeType).isEmpty();
    }

    /**
     * The name of the first encoder of the type, null when there is none.
     */
    public String getDefaultVideoEncoderName(String mimeType) {
        ArrayList<MediaCodecInfo> encoders = getEncoders(mimeType);
        return encoders.isEmpty() ? null : encoders.get(0).getName();
    }

    /**
     * width and height are the screen's; with ORIENTATION_LANDSCAPE the longer side is the width,
     * otherwise the height.
     */
    public boolean isSizeAndFramerateSupported(int width, int height, int fps, String mimeType, int orientation) {
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        int w = orientation == Configuration.ORIENTATION_LANDSCAPE ? longSide : shortSide;
        int h = orientation == Configuration.ORIENTATION_LANDSCAPE ? shortSide : longSide;
        for (MediaCodecInfo encoder : getEncoders(mimeType)) {
            MediaCodecInfo.VideoCapabilities video = encoder.getCapabilitiesForType(mimeType).getVideoCapabilities();
            if (video != null && video.areSizeAndRateSupported(w, h, fps)) return true;
        }
        return false;
    }

    /**
     * The highest frame rate an encoder of the type takes at this size; 0 when none takes it.
     */
    public double getMaxSupportedFrameRate(int width, int height, String mimeType) {
        double max = 0;
        for (MediaCodecInfo encoder : getEncoders(mimeType)) {
            MediaCodecInfo.VideoCapabilities video = encoder.getCapabilitiesForType(mimeType).getVideoCapabilities();
            if (video != null && video.isSizeSupported(width, height)) {
                max = Math.max(max, video.getSupportedFrameRatesFor(width, height).getUpper());
            }
        }
        return max;
    }

    /**
     * The highest video bitrate an encoder of the type takes, in bits per second; 0 when none.
     */
    public int getMaxSupportedBitrate(String mimeType) {
        int max = 0;
        for (MediaCodecInfo encoder : getEncoders(mimeType)) {
            MediaCodecInfo.VideoCapabilities video = encoder.getCapabilitiesForType(mimeType).getVideoCapabilities();
            if (video != null) max = Math.max(max, video.getBitrateRange().getUpper());
        }
        return max;
    }

    public boolean isSizeSupported(int width, int height, String mimeType) {
        for (MediaCodecInfo encoder : getEncoders(mimeType)) {
            MediaCodecInfo.VideoCapabilities video = encoder.getCapabilitiesForType(mimeType).getVideoCapabilities();
            if (video != null && video.isSizeSupported(width, height)) return true;
        }
        return false;
    }

    /**
     * The first of getAvailableVideoFormats, null when there is none.
     */
    public String getDefaultVideoFormat() {
        ArrayList<String> formats = getAvailableVideoFormats();
        return formats.isEmpty() ? null : formats.get(0);
    }

    /**
     * Encoder name to MIME type, for the video encoders.
     */
    public Map<String, String> getSupportedVideoEncoders() {
        return getSupportedEncoders("video/");
    }

    /**
     * Encoder name to MIME type, for the audio encoders.
     */
    public Map<String, String> getSupportedAudioEncoders() {
        return getSupportedEncoders("audio/");
    }

    /**
     * The MediaRecorder output formats (OutputFormat names) for which there is a video encoder.
     */
    public ArrayList<String> getAvailableVideoFormats() {
        ArrayList<String> formats = new ArrayList<>();
        for (String[] format : VIDEO_FORMATS) {
            for (int i = 1; i < format.length; i++) {
                if (isMimeTypeSupported(format[i])) {
                    formats.add(format[0]);
                    break;
                }
            }
        }
        return formats;
    }

    private Map<String, String> getSupportedEncoders(String prefix) {
        Map<String, String> encoders = new LinkedHashMap<>();
        for (MediaCodecInfo codec : codecs) {
            if (!codec.isEncoder()) continue;
            for (String type : codec.getSupportedTypes()) {
                if (type.startsWith(prefix)) encoders.put(codec.getName(), type);
            }
        }
        return encoders;
    }

    private ArrayList<MediaCodecInfo> getEncoders(String mimeType) {
        ArrayList<MediaCodecInfo> encoders = new ArrayList<>();
        for (MediaCodecInfo codec : codecs) {
            if (!codec.isEncoder()) continue;
            for (String type : codec.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    encoders.add(codec);
                    break;
                }
            }
        }
        return encoders;
    }
}

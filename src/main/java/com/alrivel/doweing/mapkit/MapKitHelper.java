/*
 * A lazily created singleton with no state of its own, whose two methods pass recording start and
 * stop straight to the AudioRecorder singleton.
 */
package com.alrivel.doweing.mapkit;

import com.alrivel.doweing.audio.AudioPlayListener;
import com.alrivel.doweing.audio.AudioRecorder;

/**
 * The group map's voice messages: records through the app's recorder (AudioRecorder).
 */
public class MapKitHelper {

    private static MapKitHelper instance;

    /**
     * Synchronized so that two threads making the first call at once still get one shared
     * instance.
     */
    public static synchronized MapKitHelper getInstance() {
        if (instance == null) {
            instance = new MapKitHelper();
        }
        return instance;
    }

    public void startRecording(String directory, AudioPlayListener listener) {
        AudioRecorder.getInstance().startRecording(directory, listener);
    }

    public void stopRecording() {
        AudioRecorder.getInstance().stopRecording();
    }
}

package com.alrivel.doweing.pin.audio;

import com.alrivel.doweing.pin.create.CreatePinFragment;

/**
 * The audio guide's options. Its one member turns an option value into its index, the same
 * lookup the pin editor does (CreatePinFragment.findOptionIndex): type 4 is the guide's resource
 * type, where "audio" gives 0, "voice" 1 and "tts" 2; -1 when nothing matches.
 */
public class AudioGuideOptionsFragment {

    public static int normalizeAudioOption(int type, String value) {
        return CreatePinFragment.findOptionIndex(type, value);
    }
}

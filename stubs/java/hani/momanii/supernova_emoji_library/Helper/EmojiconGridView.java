/*
 * Stand-in for SuperNova-Emoji's hani.momanii.supernova_emoji_library.Helper.EmojiconGridView (the
 * library is served only by JitPack): only the click listener type this app implements. The
 * EmojiconsPopup stand-in calls it when an emoji in the popup is tapped.
 */
package hani.momanii.supernova_emoji_library.Helper;

import hani.momanii.supernova_emoji_library.emoji.Emojicon;

public class EmojiconGridView {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}

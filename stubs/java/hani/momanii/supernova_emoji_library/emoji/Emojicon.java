/*
 * Stand-in for SuperNova-Emoji's hani.momanii.supernova_emoji_library.emoji.Emojicon (the library
 * is served only by JitPack): one emoji as the text it inserts. Only the members this app calls.
 */
package hani.momanii.supernova_emoji_library.emoji;

public class Emojicon {

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}

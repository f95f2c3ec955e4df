package androidx.emoji2.text;

/** What the emoji walk reports to: each match (false stops the walk), then the result. */
public interface EmojiMatchCallback {
    boolean onMatch(CharSequence text, int start, int end, EmojiMetadataEntry metadata);

    Object result();
}

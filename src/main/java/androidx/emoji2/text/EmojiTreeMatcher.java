package androidx.emoji2.text;

/**
 * The matcher walking the emoji tree: a is the state (1 idle, 2 matching), c the current node,
 * d the node of the last complete match, e the last code point and f the match length.
 */
public final class EmojiTreeMatcher {
    public int a = 1;
    public final EmojiTreeNode b;
    public EmojiTreeNode c;
    public EmojiTreeNode d;
    public int e;
    public int f;

    public EmojiTreeMatcher(EmojiTreeNode root) {
        this.b = root;
        this.c = root;
    }

    /** Back to idle at the root. */
    public int a() {
        a = 1;
        c = b;
        f = 0;
        return 1;
    }

    /** A one-code-point match counts when the emoji is emoji style or was followed by U+FE0F. */
    public boolean b() {
        EmojiMetadataEntry data = c.emoji;
        return (data != null && data.isDefaultEmoji()) || e == 0xFE0F;
    }
}

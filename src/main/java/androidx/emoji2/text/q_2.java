package androidx.emoji2.text;

import android.util.SparseArray;

/** A node of the emoji code point tree: children by code point, and the emoji that ends here. */
public final class q_2 {
    public final SparseArray<q_2> a;
    public EmojiMetadataEntry b;

    public q_2() {
        this(1);
    }

    public q_2(int capacity) {
        this.a = new SparseArray<>(capacity);
    }

    /** Adds the code points start..end of the emoji below this node. */
    public void a(EmojiMetadataEntry data, int start, int end) {
        int codepoint = data.getCodepointAt(start);
        q_2 node = a.get(codepoint);
        if (node == null) {
            node = new q_2();
            a.put(codepoint, node);
        }
        if (end > start) {
            node.a(data, start + 1, end);
        } else {
            node.b = data;
        }
    }
}

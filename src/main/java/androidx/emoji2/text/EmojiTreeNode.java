package androidx.emoji2.text;

import android.util.SparseArray;

/** A node of the emoji code point tree: children by code point, and the emoji that ends here. */
public final class EmojiTreeNode {
    public final SparseArray<EmojiTreeNode> children;
    public EmojiMetadataEntry emoji;

    public EmojiTreeNode() {
        this(1);
    }

    public EmojiTreeNode(int capacity) {
        this.children = new SparseArray<>(capacity);
    }

    /** Adds the code points start..end of the emoji below this node. */
    public void add(EmojiMetadataEntry data, int start, int end) {
        int codepoint = data.getCodepointAt(start);
        EmojiTreeNode node = children.get(codepoint);
        if (node == null) {
            node = new EmojiTreeNode();
            children.put(codepoint, node);
        }
        if (end > start) {
            node.add(data, start + 1, end);
        } else {
            node.emoji = data;
        }
    }
}

package androidx.emoji2.text;

import java.nio.ByteBuffer;

import androidx.core.view.EmojiMetadataItem;
import androidx.emoji2.text.flatbuffer.FlatBufferTable;
import app.crashlog.MonitorConfigManager;

/**
 * The metadata of one emoji: entry index of the repository's metadata list. The low two bits of glyphState
 * cache the glyph check (0 unknown, 1 absent, 2 present).
 */
public final class EmojiMetadataEntry {
    public final MonitorConfigManager repo;
    public final int index;
    public int glyphState;

    public EmojiMetadataEntry(MonitorConfigManager repo, int index) {
        this.repo = repo;
        this.index = index;
    }

    /** The metadata item of this entry (field 6 of the list is the item vector). */
    public EmojiMetadataItem item() {
        FlatBufferTable list = (FlatBufferTable) repo.payload;
        ByteBuffer buffer = (ByteBuffer) list.d;
        EmojiMetadataItem item = new EmojiMetadataItem();
        int offset = list.a(6);
        if (offset != 0) {
            int vector = offset + list.a;
            vector += buffer.getInt(vector) + 4;
            int entry = vector + index * 4;
            item.assign(entry + buffer.getInt(entry), buffer);
        }
        return item;
    }

    /** Code point i of this emoji (field 16 of the item), 0 when absent. */
    public int getCodepointAt(int i) {
        EmojiMetadataItem item = item();
        int offset = item.a(16);
        if (offset == 0) {
            return 0;
        }
        ByteBuffer buffer = (ByteBuffer) item.d;
        int vector = offset + item.a;
        vector += buffer.getInt(vector) + 4;
        return buffer.getInt(vector + i * 4);
    }

    /** Whether the emoji shows in emoji style by default (field 6 of the item). */
    public boolean isDefaultEmoji() {
        EmojiMetadataItem item = item();
        int offset = item.a(6);
        return offset != 0 && ((ByteBuffer) item.d).get(offset + item.a) != 0;
    }
}

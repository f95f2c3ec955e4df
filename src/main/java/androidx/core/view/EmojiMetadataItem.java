package androidx.core.view;

/** One emoji's metadata item: a flatbuffer table inside the metadata list (see FlatBufferTable). */
public final class EmojiMetadataItem extends androidx.emoji2.text.flatbuffer.FlatBufferTable {
}

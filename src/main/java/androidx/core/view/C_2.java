package androidx.core.view;

/** One emoji's metadata item: a flatbuffer table inside the metadata list (see b_2). */
public final class C_2 extends androidx.emoji2.text.flatbuffer.b_2 {
}

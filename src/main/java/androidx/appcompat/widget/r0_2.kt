package androidx.appcompat.widget

/** The global-layout hook of a list popup ([b]); TaskRunnable kind 16 re-shows the popup at its anchor. */
class r0_2(@JvmField val b: Any?)

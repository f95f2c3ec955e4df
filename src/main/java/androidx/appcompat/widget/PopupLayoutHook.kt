package androidx.appcompat.widget

/** The global-layout hook of a list popup ([popup]); TaskRunnable kind 16 re-shows the popup at its anchor. */
class PopupLayoutHook(@JvmField val popup: Any?)

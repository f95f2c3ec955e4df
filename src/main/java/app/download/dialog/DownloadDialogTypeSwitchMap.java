/*
 * Builds a table from DownloadDialogType ordinals to case numbers 1 to 4, so that a switch over
 * that enum can run as a switch on ints. Constants that the static block does not list keep the
 * value 0, which matches none of those case numbers.
 */
package app.download.dialog;

import com.xiaomi.aiservice.download.dialog.DownloadDialogType;

public abstract class DownloadDialogTypeSwitchMap {
    public static final int[] $SwitchMap$com$xiaomi$aiservice$download$dialog$DownloadDialogType;

    // Maps enum ordinals to switch labels; constants missing at runtime are skipped
    static {
        // The array is sized from the enum's values at runtime, so every ordinal is a valid index
        // even if constants have been added.
        int[] map = new int[DownloadDialogType.values().length];
        try {
            map[DownloadDialogType.DOWNLOAD_PROGRESS.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[DownloadDialogType.DOWNLOAD_SPACE_INSUFFICIENT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[DownloadDialogType.DOWNLOAD_CONFIRM.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[DownloadDialogType.METERED_DOWNLOAD_CONFIRM.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$com$xiaomi$aiservice$download$dialog$DownloadDialogType = map;
    }
}

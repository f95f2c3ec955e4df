/*
 * Holds two constant integer arrays of attribute identifiers, one for bottom sheet styling and one
 * for drag handling. The abstract class declares nothing else.
 */
package bottomsheet;

public abstract class BottomSheetStyleable {

    /**
     * 32 entries, listed in ascending numeric order.
     */
    public static final int[] styleAttrs =
            new int[] {
                    16843039,
                    16843040,
                    16843840,
                    2130968756,
                    2130968757,
                    2130968758,
                    2130969072,
                    2130969073,
                    2130969074,
                    2130969076,
                    2130969347,
                    2130969348,
                    2130969349,
                    2130969351,
                    2130969352,
                    2130969353,
                    2130969358,
                    2130969359,
                    2130969360,
                    2130969361,
                    2130969362,
                    2130969363,
                    2130969364,
                    2130969365,
                    2130969366,
                    2130969367,
                    2130969368,
                    2130969369,
                    2130969370,
                    2130969371,
                    2130969372,
                    2130969389,
            };

    /**
     * Four entries, also in ascending order.
     */
    public static final int[] dragAttrs =
            new int[] {
                    2130968748,
                    2130968759,
                    2130968925,
                    2130969075,
            };
}

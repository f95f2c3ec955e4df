/*
 * Orders two values in one of two ways chosen by mode: mode 0 compares byte arrays and every other
 * mode compares Uuid values through their own compareTo. Both arguments are cast to the type that
 * mode expects, so a mismatched argument throws ClassCastException.
 */
package app.tasks;

import java.util.Comparator;

import kotlin.uuid.Uuid;

public final class BytesUuidComparator implements Comparator {
    public final int mode;

    public BytesUuidComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                // Shorter arrays first, then by the first differing byte.
                byte[] o1 = (byte[]) obj;
                byte[] o2 = (byte[]) obj2;
                if (o1.length == o2.length) {
                    for (int index = 0; index < o1.length; index++) {
                        byte left = o1[index];
                        byte right = o2[index];
                        if (left != right) {
                            // Bytes are signed, so 0x80 (-128) sorts before 0x01; for example,
                            // left -128 and right 1 returns -129.
                            return left - right;
                        }
                    }
                    return 0;
                }
                // For example, a 3-byte array against a 5-byte array returns -2 without looking at
                // any bytes.
                return o1.length - o2.length;
            default:
                Uuid uuid = (Uuid) obj;
                Uuid uuid2 = (Uuid) obj2;
                return uuid.compareTo(uuid2);
        }
    }
}

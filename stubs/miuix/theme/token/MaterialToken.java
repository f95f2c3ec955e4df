// Stand-in for miuix.theme.token.MaterialToken (MIUI UI library, not served): one material token as it travels in a Parcel (the format
// miuix.core.util.MaterialTokenData reads): a version, b identifier, c hash; d/h the light and dark
// colour flags with colours e/i, blend modes f/j, dynamic floats g/k; y the shape flag with the 21
// floats z-T. No caller sets the task and rect sections, so they are written as absent.
package miuix.theme.token;

import android.os.Parcel;

public class MaterialToken {
    public int a;
    public String b;
    public String c;
    public int d;
    public int[] e;
    public int[] f;
    public float[] g;
    public int h;
    public int[] i;
    public int[] j;
    public float[] k;
    public int y;
    public float z, A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T;

    public MaterialToken(int version) {
        this.a = version;
    }

    private static void writeInts(Parcel dest, int[] values) {
        dest.writeInt(values == null ? 0 : values.length);
        if (values != null && values.length > 0) {
            dest.writeIntArray(values);
        }
    }

    private static void writeFloats(Parcel dest, float[] values) {
        dest.writeInt(values == null ? 0 : values.length);
        if (values != null && values.length > 0) {
            dest.writeFloatArray(values);
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(a);
        dest.writeString(b);
        dest.writeString(c);
        dest.writeInt(d);
        if (d > 0) {
            writeInts(dest, e);
            writeInts(dest, f);
            writeFloats(dest, g);
            dest.writeInt(h);
            if (h > 0) {
                writeInts(dest, i);
                writeInts(dest, j);
                writeFloats(dest, k);
            }
        }
        dest.writeInt(0);
        dest.writeInt(0);
        dest.writeInt(y);
        if (y > 0) {
            for (float value : new float[] {z, A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T}) {
                dest.writeFloat(value);
            }
        }
    }
}

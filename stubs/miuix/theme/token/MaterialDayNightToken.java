// Stand-in for miuix.theme.token.MaterialDayNightToken (MIUI UI library, not served): a light token and an optional dark token; in a
// Parcel: their count, then each token.
package miuix.theme.token;

import android.os.Parcel;

public class MaterialDayNightToken {
    public final MaterialToken light;
    public final MaterialToken dark;

    public MaterialDayNightToken(MaterialToken light, MaterialToken dark) {
        this.light = light;
        this.dark = dark;
    }

    public void writeToParcel(Parcel dest, int flags) {
        int count = light == null ? 0 : dark == null ? 1 : 2;
        dest.writeInt(count);
        if (count > 0) {
            light.writeToParcel(dest, flags);
        }
        if (count > 1) {
            dark.writeToParcel(dest, flags);
        }
    }
}

/*
 * Turns a MaterialDayNightToken into light and dark MaterialTokenData by writing it to a temporary
 * Parcel, rewinding, and reading a count followed by one or two records; pickToken then chooses
 * between them.
 */
package miuix.core.util;

import android.os.Parcel;

import miuix.theme.token.MaterialDayNightToken;

public final class MaterialTokenHolder {
    public MaterialTokenData darkToken;
    public MaterialTokenData lightToken;

    /**
     * 主构造方法
     */
    public MaterialTokenHolder(MaterialTokenData lightToken) {
        this.lightToken = lightToken;
    }

    public static MaterialTokenHolder fromDayNightToken(MaterialDayNightToken src) {
        if (src == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        parcel.setDataPosition(0);

        try {
            src.writeToParcel(parcel, 0);
        } catch (Exception e) {
            parcel.recycle();
            return null;
        }

        //回收之前，读取
        parcel.setDataPosition(0);
        MaterialTokenHolder config = new MaterialTokenHolder();
        // token 数量：大于 1 时包含深色 token
        int tokensSize = parcel.readInt();
        if (tokensSize < 1) {
            config.lightToken = null;
            config.darkToken = null;
        } else {
            config.lightToken = new MaterialTokenData(parcel);

            // Nothing is left when the light token could not be read.
            if (tokensSize > 1 && parcel.dataAvail() > 0) {
                config.darkToken = new MaterialTokenData(parcel);
            } else {
                config.darkToken = null;
            }
        }

        parcel.recycle();
        return config;
    }

    /**
     * Falls back to the light token when no dark one exists, whatever preferLight says; the result
     * can still be null.
     */
    public final MaterialTokenData pickToken(boolean preferLight) {
        final MaterialTokenData light = lightToken;
        final MaterialTokenData dark = darkToken;
        if (dark == null) return light;
        return preferLight ? light : dark;
    }

    public MaterialTokenHolder() {
    }
}

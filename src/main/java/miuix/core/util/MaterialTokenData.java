/*
 * Decodes one token record from a Parcel whose read position is at the record's start, and leaves
 * the position just past it so MaterialTokenHolder can read a second record from the same parcel.
 * The record holds a version int and two strings, then four optional sections, each led by an int
 * flag: colour tokens (light, with a nested dark part), a slot, a rect and 21 shape floats. A flag
 * of zero or less means the section is absent, and its field stays null. The slot's pair is chosen
 * from the light and dark pairs by comparing the token version with the OS version code.
 */
package miuix.core.util;

import android.os.Parcel;
import android.util.Log;

import app.database.IntArrayPair;
import app.util.UploadLogTaskManager;

public final class MaterialTokenData {
    /**
     * All five fields stay null when the version check fails or when their section flag is not
     * positive.
     */
    public UploadLogTaskManager tokenSlot;
    public TokenRect tokenRect;
    public FloatTokens shapeTokens;
    public IntArrayPair lightTokens;
    public IntArrayPair darkTokens;

    public MaterialTokenData(Parcel src) {
        // 读取 token 版本与标识信息，版本高于 30 时不支持解析
        final int version = src.readInt();
        String identifier = src.readString();
        String hash = src.readString();
        // A version above 30 has an unknown layout, so its length is unknown too: the parcel is
        // moved to its end and nothing after this token is read.
        if (version > 30) {
            Log.e(
                "MaterialConfig",
                String.format("Error! Can't read this token: the support version is %d, your token version is %d, tokenInfo:%s_%s", 30, version, identifier, hash)
            );
            // Jumping to dataSize makes dataAvail zero, and that zero is what stops
            // MaterialTokenHolder from trying a dark record after this one.
            src.setDataPosition(src.dataSize());
            return;
        }
        // 读取亮色 token（int 数组、int 数组、float 数组）
        final int lightFlag = Math.max(0, src.readInt());
        if (lightFlag > 0) {
            final int lightKeyLen = Math.max(0, src.readInt());
            // A zero length yields a null array and skips readIntArray, so no array body is
            // consumed; otherwise Parcel.readIntArray reads its own length prefix and throws if
            // that prefix differs from lightKeyLen.
            final int[] lightKeys = lightKeyLen > 0 ? new int[lightKeyLen] : null;
            if (lightKeys != null) {
                src.readIntArray(lightKeys);
            }

            final int lightValLen = Math.max(0, src.readInt());
            final int[] lightValues = lightValLen > 0 ? new int[lightValLen] : null;
            if (lightValues != null) {
                src.readIntArray(lightValues);
            }

            // The float array is read only to advance past it; the pair built below keeps just the
            // two int arrays.
            final int dynamicLen = Math.max(0, src.readInt());
            final float[] dynamicKeys = dynamicLen > 0 ? new float[dynamicLen] : null;
            if (dynamicKeys != null) {
                src.readFloatArray(dynamicKeys);
            }
            // This is set even when both lengths were zero, in which case the pair holds two
            // nulls.
            lightTokens = new IntArrayPair(lightKeys, lightValues);
            //控制是否读取深色
            final int useDarkFlag = Math.max(0, src.readInt());
            if (useDarkFlag > 0) {
                final int darkKeyLen = Math.max(0, src.readInt());
                final int[] darkKeys = darkKeyLen > 0 ? new int[darkKeyLen] : null;
                if (darkKeys != null) {
                    src.readIntArray(darkKeys);
                }

                final int darkValLen = Math.max(0, src.readInt());
                final int[] darkValues = darkValLen > 0 ? new int[darkValLen] : null;
                if (darkValues != null) {
                    src.readIntArray(darkValues);
                }

                final int darkDynLen = Math.max(0, src.readInt());
                final float[] darkDynamic = darkDynLen > 0 ? new float[darkDynLen] : null;
                if (darkDynamic != null) {
                    src.readFloatArray(darkDynamic);
                }
                darkTokens = new IntArrayPair(darkKeys, darkValues);
            }
        }

        // UploadLogTaskManager: 5 个 int（仅使用第 4 个）与一个 float 数组
        final int taskFlag = Math.max(0, src.readInt());
        if (taskFlag > 0) {
            src.readInt();
            src.readInt();
            src.readInt();
            int tokenValue = src.readInt();
            src.readInt();
            // The trailing float array is consumed and discarded so that the read position lines
            // up with the rect flag.
            final int floatLen = Math.max(0, src.readInt());
            if (floatLen > 0) {
                src.readFloatArray(new float[floatLen]);
            }
            IntArrayPair target;
            // Example: with an OS version code of 2 the threshold is 20, so version 15 takes
            // lightTokens and version 25 takes darkTokens; a missing OS property gives 0, so every
            // positive version takes darkTokens. The chosen pair is null when that colour section
            // was absent.
            if (version <= ViewEffectUtils.getMiuiOsVersionCode() * 10) {
                target = lightTokens;
            } else {
                //token 版本高于系统版本 * 10 时使用深色 token
                target = darkTokens;
            }
            UploadLogTaskManager bean = new UploadLogTaskManager();
            // The kept int goes into userId, and builder references the chosen pair object itself.
            bean.userId = tokenValue;
            bean.builder = target;
            tokenSlot = bean;
        }

        // TokenRect: (int kind, float l, float t, float r, float b)
        final int rectFlag = Math.max(0, src.readInt());
        if (rectFlag > 0) {
            int kind = src.readInt();
            float l = src.readFloat();
            float t = src.readFloat();
            float r = src.readFloat();
            float b = src.readFloat();

            TokenRect tokenRect = new TokenRect();
            tokenRect.kind = kind;
            tokenRect.left = l;
            tokenRect.top = t;
            tokenRect.right = r;
            tokenRect.bottom = b;
            this.tokenRect = tokenRect;
        }

        // ShapeTokens: 读取 21 个 float 字段
        final int shapeFlag = Math.max(0, src.readInt());
        if (shapeFlag > 0) {
            // The 21 floats are read in the same order in which applyBloomConfig lays them back
            // into the bloom stroke array, so reordering either side shifts every value.
            float firstWidth = src.readFloat();
            float firstParam1 = src.readFloat();
            float firstParam2 = src.readFloat();
            float firstParam3 = src.readFloat();
            float firstParam4 = src.readFloat();
            float firstParam5 = src.readFloat();
            float secondWidth = src.readFloat();
            float secondParam1 = src.readFloat();
            float secondParam2 = src.readFloat();
            float secondParam3 = src.readFloat();
            float secondParam4 = src.readFloat();
            float secondParam5 = src.readFloat();
            float extraParam1 = src.readFloat();
            float extraParam2 = src.readFloat();
            float extraParam3 = src.readFloat();
            float extraParam4 = src.readFloat();
            float extraParam5 = src.readFloat();
            float extraParam6 = src.readFloat();
            float extraParam7 = src.readFloat();
            float extraParam8 = src.readFloat();
            float extraParam9 = src.readFloat();

            FloatTokens tokens = new FloatTokens();
            tokens.firstWidth = firstWidth; tokens.firstParam1 = firstParam1;
            tokens.firstParam2 = firstParam2; tokens.firstParam3 = firstParam3;
            tokens.firstParam4 = firstParam4; tokens.firstParam5 = firstParam5;
            tokens.secondWidth = secondWidth; tokens.secondParam1 = secondParam1;
            tokens.secondParam2 = secondParam2; tokens.secondParam3 = secondParam3;
            tokens.secondParam4 = secondParam4; tokens.secondParam5 = secondParam5;
            tokens.extraParam1 = extraParam1; tokens.extraParam2 = extraParam2;
            tokens.extraParam3 = extraParam3; tokens.extraParam4 = extraParam4;
            tokens.extraParam5 = extraParam5; tokens.extraParam6 = extraParam6;
            tokens.extraParam7 = extraParam7; tokens.extraParam8 = extraParam8;
            tokens.extraParam9 = extraParam9;
            this.shapeTokens = tokens;
        }
    }
}

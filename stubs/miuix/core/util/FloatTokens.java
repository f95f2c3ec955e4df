// Stand-in for the miuix material shape tokens (MIUI UI library, not served): the 21 floats of a
// bloom stroke as MaterialTokenData reads them and ViewEffectUtils.applyBloomConfig writes them.
package miuix.core.util;

public final class FloatTokens {
    public float firstWidth, firstParam1, firstParam2, firstParam3, firstParam4, firstParam5;
    public float secondWidth, secondParam1, secondParam2, secondParam3, secondParam4, secondParam5;
    public float extraParam1, extraParam2, extraParam3, extraParam4, extraParam5;
    public float extraParam6, extraParam7, extraParam8, extraParam9;
}

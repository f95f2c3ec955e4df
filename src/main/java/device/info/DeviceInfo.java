/*
 * Gathers device and build attributes into a key/value map, alongside lazily computed feature
 * flags. deviceInfoMap takes most values from AiEnvironment's lazy fields and getters and two from
 * this class's own flags, so calling it forces each of those lazies to compute once. getDeviceType
 * reads a system property on every call, and isEnabled unwraps the first flag.
 */
package device.info;

import app.ai.task.ServiceProvider;

import ai.runtime.AiEnvironment;

import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class DeviceInfo {
    /**
     * Each flag is computed by its ServiceProvider on the first getValue and cached afterwards;
     * Kotlin's default lazy mode synchronizes that first computation.
     */
    public static final Lazy enabledFlag = LazyKt.lazy(new ServiceProvider(14));
    public static final Lazy secondaryFlag = LazyKt.lazy(new ServiceProvider(15));
    public static final Lazy tertiaryFlag = LazyKt.lazy(new ServiceProvider(16));
    public static final Lazy stageFlag = LazyKt.lazy(new ServiceProvider(17));
    public static final Lazy grayFlag = LazyKt.lazy(new ServiceProvider(18));
    public static final Lazy debugFlag = LazyKt.lazy(new ServiceProvider(19));

    /**
     * Builds a fresh mutable map on each call, so callers may modify it; mutableMapOf keeps the
     * insertion order of the 14 pairs below.
     */
    public static final Map<String, Object> deviceInfoMap() {
        Pair<String, ?>[] pairs = new Pair[14];
        // The Number casts require these lazies to yield numeric values; any other type throws
        // ClassCastException here.
        pairs[0] = TuplesKt.to("hyperOs", ((Number) AiEnvironment.hyperOs.getValue()).intValue());
        pairs[1] = TuplesKt.to("androidOs", AiEnvironment.sdkVersion);
        pairs[2] = TuplesKt.to("model", (String) AiEnvironment.model.getValue());
        pairs[3] = TuplesKt.to("appVersion", AiEnvironment.getDurationLimit());
        pairs[4] = TuplesKt.to("country", AiEnvironment.getRegion());
        pairs[5] = TuplesKt.to("otaVersion", (String) AiEnvironment.otaVersion.getValue());
        pairs[6] = TuplesKt.to("soc", (String) AiEnvironment.soc.getValue());
        pairs[7] = TuplesKt.to("deviceType", ((Number) AiEnvironment.deviceType.getValue()).intValue());
        pairs[8] = TuplesKt.to("brand", (String) AiEnvironment.brand.getValue());
        pairs[9] = TuplesKt.to("deviceLevel", ((Number) AiEnvironment.deviceLevel.getValue()).intValue());
        pairs[10] = TuplesKt.to("rom", ((Number) AiEnvironment.rom.getValue()).intValue());
        pairs[11] = TuplesKt.to("ram", ((Number) AiEnvironment.ram.getValue()).intValue());
        boolean booleanValue = ((Boolean) stageFlag.getValue()).booleanValue();
        // stage is inverted from the flag: a true stageFlag gives 0 and a false one gives 1.
        int code = 1;
        if (booleanValue) {
            code = 0;
        }
        pairs[12] = TuplesKt.to("stage", code);
        pairs[13] = TuplesKt.to("gray", ((Number) grayFlag.getValue()).intValue());
        return (Map) MapsKt.mutableMapOf(pairs);
    }

    // Read once from ro.build.characteristics; null until then.
    public static Boolean isTablet;

    // 1 for a tablet, 0 for a phone.
    public static int getDeviceType() {
        return miuix.core.util.SystemProperties.get("ro.build.characteristics", "").contains("tablet") ? 1 : 0;
    }

    public static boolean isEnabled() {
        return ((Boolean)enabledFlag.getValue()).booleanValue();
    }

}

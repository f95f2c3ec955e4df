/*
 * Builds a lookup table that gives each listed OaidBrand constant a fixed number from 1 to 17,
 * indexed by the constant's ordinal. The static block fills it once, when the class is first
 * initialised. Each assignment sits in its own try, so a constant that does not exist at runtime
 * only leaves its slot at 0 instead of failing class initialisation. Any enum constant that is not
 * listed here also keeps 0.
 */
package com.xiaomi.onetrack.util.oaid.helpers;

public abstract class OaidBrandSwitchMap {
    /**
     * The array is sized to the current number of OaidBrand constants, so every ordinal has a
     * slot. The numbers do not depend on enum order: whatever ordinal huawei has, that slot holds
     * 2.
     */
    public static final int[] $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand =
            new int[OaidBrand.values().length];

    static {
        try {
            // A NoSuchFieldError raised when resolving a missing constant is swallowed, and
            // filling continues with the next brand.
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.asus.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.huawei.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.lenovo.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.motolora.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.meizu.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.oppo.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.samsung.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.numbia.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.vivo.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.xiaomi.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.redmi.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.blackshark.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.oneplus.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.zte.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.freemeos.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.ssui.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // honor is the last entry, so the highest value in the table is 17.
            $SwitchMap$com$xiaomi$onetrack$util$oaid$helpers$OaidBrand[OaidBrand.honor.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }
    }
}

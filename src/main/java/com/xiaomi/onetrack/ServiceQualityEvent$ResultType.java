/*
 * Each constant carries a lowercase label returned by getResultType; for example, TIMEOUT gives
 * "timeout".
 */
package com.xiaomi.onetrack;

public enum ServiceQualityEvent$ResultType {
    SUCCESS("ok"),
    FAILED("failed"),
    TIMEOUT("timeout");

    private String resultType;

    private ServiceQualityEvent$ResultType(String resultType) {
        this.resultType = resultType;
    }

    public String getResultType() {
        return resultType;
    }
}

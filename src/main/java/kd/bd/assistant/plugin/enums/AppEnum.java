/*
 * Application constants holding an app number; getId resolves the app id from cached app metadata
 * on every call rather than storing it.
 */
package kd.bd.assistant.plugin.enums;

import kd.bos.entity.AppMetadataCache;

/**
 * 应用
 */
public enum AppEnum {
    BEI("bei");

    private final String number;

    AppEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 应用ID（由应用编码取自应用元数据）
     */
    public String getId() {
        return AppMetadataCache.getAppInfo(number).getId();
    }
}

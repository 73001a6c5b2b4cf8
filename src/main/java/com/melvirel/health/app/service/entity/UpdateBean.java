/*
 * Getter-only holder of an update url and patch number; nothing here sets them, so they are filled
 * reflectively.
 */
package com.melvirel.health.app.service.entity;

/**
 * 版本更新/补丁信息
 */
public class UpdateBean {

    private String url;

    private String patchNumber;

    public String getUrl() {
        return url;
    }

    public String getPatchNumber() {
        return patchNumber;
    }
}

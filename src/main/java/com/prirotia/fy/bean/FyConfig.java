/*
 * Holds the input language, the numeric output language and the device identifier used to build
 * the token request and the socket URL. The identifier is fixed at construction, while both
 * languages have setters. toString leaves the identifier out.
 */
package com.prirotia.fy.bean;

/**
 * 模型配置文件
 */
public class FyConfig {
    private String langin;
    private int langout;

    private String imei;

    public FyConfig(String langin, int langout, String imei) {
        this.langin = langin;
        this.langout = langout;
        this.imei = imei;
    }

    @Override
    public String toString() {
        return "FyConfig{" +
                "langin=" + langin +
                ", langout=" + langout +
                '}';
    }


    public String getImei() {
        return imei;
    }

    public String getLangin() {
        return langin;
    }

    public int getLangout() {
        return langout;
    }

    public void setLangin(String langin) {
        this.langin = langin;
    }

    public void setLangout(int langout) {
        this.langout = langout;
    }
}

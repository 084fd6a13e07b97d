package com.briveria.ej3ing197.entity;

/** The street-view server's answer, posted on EventBus to PanoramaActivity. */
public class BaiduLocationEvent {

    private String result;

    public String getResult() {
        return result;
    }

    public BaiduLocationEvent setResult(String result) {
        this.result = result;
        return this;
    }
}

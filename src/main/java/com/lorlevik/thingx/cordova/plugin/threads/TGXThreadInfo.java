package com.lorlevik.thingx.cordova.plugin.threads;

/**
 * The native id and the name of a thread registered with TGXThreadChecker.
 */
public class TGXThreadInfo {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

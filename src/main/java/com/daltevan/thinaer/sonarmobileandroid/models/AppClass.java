package com.daltevan.thinaer.sonarmobileandroid.models;

/**
 * One application of the user as the applications reply gives it. Gson keeps it in preferences.
 */
public class AppClass {

    /**
     * Gson writes and reads fields by name, including those without getters; renaming one drops it
     * from values already stored.
     */
    private String appId;
    private String appUid;
    private String appName;
    private String appUrl;

    public AppClass(String appId, String appUid, String appName, String appUrl) {
        this.appId = appId;
        this.appUid = appUid;
        this.appName = appName;
        this.appUrl = appUrl;
    }

    public String getAppName() {
        return appName;
    }
}

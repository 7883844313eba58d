// Stand-in for Crosswalk (org.xwalk:xwalk_core_library, not on Maven Central); not the web engine:
// keeps the settings the app gives a view; nothing reads them back.
package org.xwalk.core;

public class XWalkSettings {

    public static final int LOAD_DEFAULT = -1;

    private boolean loadsImagesAutomatically;
    private boolean mediaPlaybackRequiresUserGesture;
    private boolean javaScriptEnabled;
    private boolean allowFileAccess;
    private boolean allowUniversalAccessFromFileURLs;
    private boolean supportZoom;
    private boolean builtInZoomControls;
    private int cacheMode = LOAD_DEFAULT;
    private boolean domStorageEnabled;
    private boolean databaseEnabled;
    private float initialPageScale;
    private boolean useWideViewPort;
    private String userAgentString;

    /**
     * Each setter here only stores its value and changes no page, unlike Crosswalk, where these
     * settings change how the view loads and runs content and getters read them back.
     */
    public void setLoadsImagesAutomatically(boolean flag) {
        loadsImagesAutomatically = flag;
    }

    public void setMediaPlaybackRequiresUserGesture(boolean require) {
        mediaPlaybackRequiresUserGesture = require;
    }

    public void setJavaScriptEnabled(boolean flag) {
        javaScriptEnabled = flag;
    }

    public void setAllowFileAccess(boolean allow) {
        allowFileAccess = allow;
    }

    public void setAllowUniversalAccessFromFileURLs(boolean flag) {
        allowUniversalAccessFromFileURLs = flag;
    }

    public void setSupportZoom(boolean support) {
        supportZoom = support;
    }

    public void setBuiltInZoomControls(boolean enabled) {
        builtInZoomControls = enabled;
    }

    public void setCacheMode(int mode) {
        cacheMode = mode;
    }

    public void setDomStorageEnabled(boolean flag) {
        domStorageEnabled = flag;
    }

    public void setDatabaseEnabled(boolean flag) {
        databaseEnabled = flag;
    }

    public void setInitialPageScale(float scaleInPercent) {
        initialPageScale = scaleInPercent;
    }

    public void setUseWideViewPort(boolean use) {
        useWideViewPort = use;
    }

    public void setUserAgentString(String userAgent) {
        userAgentString = userAgent;
    }
}

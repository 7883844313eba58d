/*
 * Holds the server endpoints of each local deployment as fixed pairs. Each Platform joins a
 * home-page index URL to the mini-app preload configuration URL on the same scheme, host and port.
 * AppVersion.getIndexUrl and getMiniAppPreloadUrl pick one entry by deployment flag and read one
 * half each. Every entry ends in the same two paths as AppVersion's release constants, and only
 * the server part differs.
 */
package com.britenia.sunday.version;

public class Urls {

    /* index URL */
    public static final class Platform {
        /**
         * These fields are set only by the constructor and have no setters, so an entry can't
         * change after class initialization. The constructor does no null check, and a null
         * argument would reach callers unchanged.
         */
        private String indexUrl;
        private String preloadUrl;
        /**
         * Argument order is index first, preload second; swapping them would send each selector to
         * the other endpoint.
         */
        public Platform (String indexUrl, String preloadUrl) {
            this.indexUrl = indexUrl;
            this.preloadUrl = preloadUrl;
        }
        public String getIndexUrl() { return this.indexUrl; }
        public String getPreloadUrl() { return this.preloadUrl; }
    }
    
    
    /**
     * Each constant is built once when Urls is first loaded. When adding or changing a deployment,
     * both URLs must name the same server, because the two selectors are expected to reach one
     * environment.
     */
    public static final Platform XIE_CHENG = new Platform("http://10.131.12.115:12345/ott/main", "http://10.131.12.115:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform JIANGSU_JINRONG = new Platform("http://172.17.1.194:12345/ott/main", "http://172.17.1.194:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform HAERBIN_JIANHANG = new Platform("http://203.0.113.10:12345/ott/main", "http://203.0.113.10:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform HXKJ_XIASHAZHONGXUE = new Platform("http://192.168.203.253:12345/ott/main", "http://192.168.203.253:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform JINXINYIYUAN = new Platform("http://203.0.113.11:12345/ott/main", "http://203.0.113.11:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform HZJZ = new Platform("http://203.0.113.12:12345/ott/main", "http://203.0.113.12:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform HXYY = new Platform("http://site-a.example:12345/ott/main", "http://site-a.example:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform SHYF = new Platform("http://192.168.1.221:12345/ott/main", "http://192.168.1.221:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform ZJGH = new Platform("http://192.168.66.180:12345/ott/main", "http://192.168.66.180:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform HZEZ = new Platform("http://192.168.16.150:12345/ott/main", "http://192.168.16.150:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform HXQSNG = new Platform("http://192.168.100.209:12345/ott/main", "http://192.168.100.209:12345/terminal/miniapp/v2/preload/configs/terminal");

    /**
     * BCQP and LYGDC use a different port from most other entries, so a host change for them must
     * keep their own port in both URLs.
     */
    public static final Platform BCQP = new Platform("http://172.16.254.17:3002/ott/main", "http://172.16.254.17:3002/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform BCQP_DEMO = new Platform("http://192.168.3.10:12345/ott/main", "http://192.168.3.10:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform XJYY = new Platform("http://203.0.113.13:12345/ott/main", "http://203.0.113.13:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform DSRT = new Platform("http://192.168.3.22:12345/ott/main", "http://192.168.3.22:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform HXDD = new Platform("http://10.108.139.146:12345/ott/main", "http://10.108.139.146:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform CQSW = new Platform("http://10.231.1.172:12345/ott/main", "http://10.231.1.172:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform WJNKY = new Platform("http://172.30.58.1:12345/ott/main", "http://172.30.58.1:12345/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform JYDP = new Platform("https://site-b.example/ott/main", "https://site-b.example/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform HMD = new Platform("https://site-c.example/ott/main", "https://site-c.example/terminal/miniapp/v2/preload/configs/terminal");


    public static final Platform LYGDC = new Platform("http://site-d.example:3002/ott/main", "http://site-d.example:3002/terminal/miniapp/v2/preload/configs/terminal");

    public static final Platform FWH = new Platform("https://site-e.example/ott/main", "https://site-e.example/terminal/miniapp/v2/preload/configs/terminal");

}

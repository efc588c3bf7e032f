// Stand-in machinery: the session of a run (user, org, language) and the scenario's settings.
package kd.bos.standin;

import com.alibaba.fastjson.JSONObject;

public final class Session {
    /**
     * User and org reset to 1 and language to zh_CN, where the platform takes them from the
     * signed-in session.
     */
    private static long userId = 1L;
    private static long orgId = 1L;
    private static String lang = "zh_CN";
    private static JSONObject settings = new JSONObject(true);

    private Session() {
    }

    public static long userId() {
        return userId;
    }

    public static long orgId() {
        return orgId;
    }

    public static String lang() {
        return lang;
    }

    public static void set(long user, long org, String language) {
        userId = user;
        orgId = org;
        lang = language == null ? "zh_CN" : language;
    }

    public static Object setting(String key) {
        return settings.get(key);
    }

    public static JSONObject settingObject(String key) {
        JSONObject o = settings.getJSONObject(key);
        return o == null ? new JSONObject(true) : o;
    }

    public static void reset(JSONObject newSettings) {
        settings = newSettings == null ? new JSONObject(true) : newSettings;
        userId = 1L;
        orgId = 1L;
        lang = "zh_CN";
    }
}

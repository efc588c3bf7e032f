// Stand-in of the platform's permission helper. Answers from settings "permissions":
//   {"superUsers": [userId...],
//    "users": {"<userId>": {"orgs": [orgId...] | "allOrgs": true,
//                           "items": {"<entity>|*": ["<permItemId>|new|*", ...]}}},
//    "dataRules": {"<entity>": {"field": "status", "cp": "=", "value": "C"}}}
// A super user holds every item in every org. Otherwise an item is held for an entity when listed
// under it (or under "*"), in the user's orgs (all orgs with allOrgs). hasNewPermission checks the
// item "new". A user's optional "apps": [appId...] limits the items to those apps (calls naming an app).
// Data rules apply to users who are not super users.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Session;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    private static JSONObject user(long userId) {
        JSONObject users = Session.settingObject("permissions").getJSONObject("users");
        JSONObject u = users == null ? null : users.getJSONObject(String.valueOf(userId));
        return u == null ? new JSONObject() : u;
    }

    public static boolean isSuperUser(long userId) {
        JSONArray supers = Session.settingObject("permissions").getJSONArray("superUsers");
        return supers != null && supers.stream().anyMatch(u -> String.valueOf(u).equals(String.valueOf(userId)));
    }

    private static boolean holds(long userId, String entity, String permItem) {
        if (isSuperUser(userId)) {
            return true;
        }
        JSONObject items = user(userId).getJSONObject("items");
        if (items == null) {
            return false;
        }
        for (String key : new String[] {entity, "*"}) {
            JSONArray list = items.getJSONArray(key);
            if (list != null && (list.contains(permItem) || list.contains("*"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean inApp(long userId, String appId) {
        JSONArray apps = user(userId).getJSONArray("apps");
        return isSuperUser(userId) || apps == null || appId == null || apps.contains(appId);
    }

    private static boolean inOrg(long userId, long orgId) {
        JSONObject u = user(userId);
        JSONArray orgs = u.getJSONArray("orgs");
        return isSuperUser(userId) || u.getBooleanValue("allOrgs")
                || orgs != null && orgs.stream().anyMatch(o -> String.valueOf(o).equals(String.valueOf(orgId)));
    }

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        return holds(userId, entityNum, permItemId);
    }

    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum,
            String permItemId) {
        return holds(userId, entityNum, permItemId) && inOrg(userId, dimId) ? 1 : 0;
    }

    public static int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
        return holds(userId, entityNum, permItemId) && inOrg(userId, orgId) ? 1 : 0;
    }

    public static boolean hasNewPermission(long userId, String appId, String entityNum) {
        return holds(userId, entityNum, "new") && inApp(userId, appId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        if (!holds(userId, entityNum, permItemId)) {
            return new HasPermOrgResult(false, new ArrayList<>());
        }
        if (isSuperUser(userId) || user(userId).getBooleanValue("allOrgs")) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> orgs = new ArrayList<>();
        JSONArray list = user(userId).getJSONArray("orgs");
        if (list != null) {
            list.forEach(o -> orgs.add(Long.valueOf(String.valueOf(o))));
        }
        return new HasPermOrgResult(false, orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    /** The entity's data rule from settings, or a filter every row passes when there is none. */
    public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
        JSONObject rules = Session.settingObject("permissions").getJSONObject("dataRules");
        JSONObject rule = rules == null || isSuperUser(userId) ? null : rules.getJSONObject(entityNum);
        if (rule == null) {
            return new QFilter("id", "!=", 0L);
        }
        return new QFilter(rule.getString("field"), rule.getString("cp"), rule.get("value"));
    }
}

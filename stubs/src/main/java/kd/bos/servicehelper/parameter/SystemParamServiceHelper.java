// Stand-in of the platform's parameter helper. Answers from settings:
//   "params": {"<app id or app number>": {"<orgId>": {"<key>": value}, "0": {defaults for every org}}}
//   "billParams": {"<formId>": {"<key>": value}}
// An app is found under its id or under its number (the two are related by the rows of
// bos_devportal_bizapp). The org view type is not distinguished.
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.standin.Session;
import kd.bos.standin.Store;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    private static JSONObject appParams(String app) {
        JSONObject params = Session.settingObject("params");
        if (params.containsKey(app)) {
            return params.getJSONObject(app);
        }
        for (DynamicObject row : Store.all("bos_devportal_bizapp")) {
            String id = row.getString("id");
            String number = row.getString("number");
            if (app != null && (app.equals(id) || app.equals(number))) {
                JSONObject p = params.getJSONObject(app.equals(id) ? number : id);
                if (p != null) {
                    return p;
                }
            }
        }
        return new JSONObject();
    }

    /** The app's parameters of the org: the defaults ("0") overlaid with the org's own. */
    private static Map<String, Object> orgParams(String app, Long orgId) {
        JSONObject p = appParams(app);
        Map<String, Object> result = new LinkedHashMap<>();
        if (p.getJSONObject("0") != null) {
            result.putAll(p.getJSONObject("0"));
        }
        if (orgId != null && p.getJSONObject(String.valueOf(orgId)) != null) {
            result.putAll(p.getJSONObject(String.valueOf(orgId)));
        }
        return result;
    }

    public static Object getAppParameter(String appId, String viewType, Long orgId, Long subOrgId, String key) {
        return orgParams(appId, orgId).get(key);
    }

    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long org : orgIds) {
            result.put(String.valueOf(org), orgParams(param.getAppId(), org));
        }
        return result;
    }

    public static Object getBillParameter(String formId, String key) {
        JSONObject p = Session.settingObject("billParams").getJSONObject(formId);
        return p == null ? null : p.get(key);
    }
}

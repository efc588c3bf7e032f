// Stand-in of the platform's mutex helper: the mutex group of an entity's operation from settings
//   "mutexGroups": {"<entity>": {"<operation key>": "<group>"}}; without one the operation key is its own group.
package kd.bos.form.operate;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Session;

public final class MutexHelper {
    private MutexHelper() {
    }

    public static String getMutexGroupId(String entityNumber, String operationKey) {
        JSONObject groups = Session.settingObject("mutexGroups").getJSONObject(entityNumber);
        String group = groups == null ? null : groups.getString(operationKey);
        return group == null ? operationKey : group;
    }
}

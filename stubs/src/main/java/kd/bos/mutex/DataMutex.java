// Stand-in of the platform's network locks. The locks held are settings
//   "locks": [{"entity": "<entity>", "id": <data id>, "group": "<mutex group>", "user": <userId>, ...}]
// getLockInfo gives the matching lock's keys and values as text, or null.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Session;

public class DataMutex implements Closeable {
    public static DataMutex create() {
        return new DataMutex();
    }

    public Map<String, String> getLockInfo(String dataId, String groupId, String entityNumber) {
        Object locks = Session.setting("locks");
        if (!(locks instanceof JSONArray)) {
            return null;
        }
        for (Object o : (JSONArray) locks) {
            JSONObject lock = (JSONObject) o;
            if (dataId.equals(lock.getString("id")) && entityNumber.equals(lock.getString("entity"))
                    && (lock.getString("group") == null || lock.getString("group").equals(groupId))) {
                Map<String, String> info = new LinkedHashMap<>();
                lock.forEach((k, v) -> info.put(k, String.valueOf(v)));
                return info;
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
    }
}

// Stand-in of the platform's base data control helper. A row of a base data entity is visible to
// an org when its create org (field "createorg", else the entity's first org field) is the org or
// an org whose data the org may use, or when its "useorg" (if the entity has one) is the org.
// Entities without an org field are visible to every org. Settings read:
//   "bdShare": {"<entity>": {"<useOrgId>": [createOrgId...]}}   data of other orgs an org may use
//   "bdCtrlStrategy": {"<entity>": "<strategy>" | {"<orgId>": "<strategy>", "0": "<default>"}}
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Meta;
import kd.bos.standin.Session;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    private static String orgField(MainEntityType type) {
        if (type.getProperty("createorg") != null) {
            return "createorg";
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof OrgProp && !"useorg".equals(p.getName())) {
                return p.getName();
            }
        }
        return null;
    }

    /** The filter of the entity's rows visible to any of the orgs; the boolean is not used. */
    public static QFilter getBaseDataFilter(String entity, Collection<Long> orgIds, boolean includeAssign) {
        MainEntityType type = Meta.entityType(entity);
        String field = orgField(type);
        if (field == null && type.getProperty("useorg") == null) {
            return new QFilter("id", "!=", 0L);
        }
        Set<Long> orgs = new LinkedHashSet<>(orgIds);
        JSONObject share = Session.settingObject("bdShare").getJSONObject(entity);
        for (Long org : orgIds) {
            JSONArray more = share == null ? null : share.getJSONArray(String.valueOf(org));
            if (more != null) {
                more.forEach(o -> orgs.add(Long.valueOf(String.valueOf(o))));
            }
        }
        QFilter filter = field == null ? null : new QFilter(field, "in", new ArrayList<>(orgs));
        if (type.getProperty("useorg") != null) {
            QFilter use = new QFilter("useorg", "in", new ArrayList<>(orgIds));
            filter = filter == null ? use : filter.or(use);
        }
        return filter;
    }

    public static QFilter getBaseDataIdInFilter(String entity, Long orgId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id",
                getBaseDataFilter(entity, List.of(orgId), false).toArray())) {
            ids.add(row.get("id"));
        }
        return new QFilter("id", "in", ids);
    }

    public static String getBdCtrlStrgy(String entity, String orgId) {
        Object s = Session.settingObject("bdCtrlStrategy").get(entity);
        if (s instanceof JSONObject) {
            JSONObject byOrg = (JSONObject) s;
            return byOrg.containsKey(orgId) ? byOrg.getString(orgId) : byOrg.getString("0");
        }
        return s == null ? null : s.toString();
    }
}

/*
 * Resolves which organizations a user may use for an entity and permission item, limited to
 * enabled organizations with the fisbankroll flag. getCurrentPermOrg prefers the request's current
 * organization when the permission check returns 1 and that organization has the flag. Otherwise
 * it takes the first row of getAuthorizedBankOrg, which queries bos_org with the filter built by
 * getAuthorizedBankOrgFilter. That filter's id list comes from getCacheUserPermission, where null
 * means the user may use all organizations. getAuthorizedBankOrgId asks the permission service
 * directly instead, with app am as its default.
 */
package kd.bd.assistant.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {

    private static final String BOS_ORG = "bos_org";
    private static final String FISBANKROLL = "fisbankroll";

    /**
     * 判断用户对指定实体的指定功能，是否有 有权限组织 (默认取当前组织的有权限组织，否则取第一个组织)
     *
     * @return DynamicObject
     * @throws KDBizException
     */
    public static DynamicObject getCurrentPermOrg(String permissionEntity, String permissionItem) throws KDBizException {
        // 取用户
        Long userId = Long.parseLong(RequestContext.get().getUserId());

        //判断当前组织是否在用户有权限组织列表之内
        Long orgId = RequestContext.get().getOrgId();
        // A result of 1 is taken as permission granted; any other value falls through to the
        // permitted-organization query.
        int res = PermissionServiceHelper.checkFunctionPermission(userId, orgId, permissionEntity, permissionItem);
        if (1 == res) {
            DynamicObjectType orgType = EntityMetadataCache.getDataEntityType(BOS_ORG);
            DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
            // The current organization is returned only if it also has fisbankroll set; otherwise
            // the permitted list decides, even when the permission check passed.
            if (currentOrg.getBoolean(FISBANKROLL)) {
                return currentOrg;
            }
        }

        // 取用户的有权限组织
        DynamicObjectCollection orgList = getAuthorizedBankOrg(userId, null, permissionEntity, permissionItem);
        if (orgList.size() > 0) {
            // The first queried row is returned. It holds only the id column, and since no order
            // is given, the query decides which organization comes first.
            return orgList.get(0);
        }
        // No permitted bank-roll organization at all ends in a business exception.
        throw new KDBizException(ResManager.loadKDString("您没有有权限的组织！", "OrgHelper_0", "bos-bd-formplugin", new Object[0]));
    }

    public static DynamicObjectCollection getAuthorizedBankOrg(Long userID, String appId, String entityID, String permissionItem) {
        // 取用户的有权限组织
        QFilter filter = getAuthorizedBankOrgFilter(userID, appId, entityID, permissionItem);
        return QueryServiceHelper.query(BOS_ORG, "id", filter.toArray());
    }

    /**
     * Returns null when the user holds permission on all organizations, which means no id
     * restriction. Callers must treat null as unrestricted, as getAuthorizedBankOrgFilter does.
     */
    public static List<Long> getCacheUserPermission(Long userId, String appId, String entityId, String permItem) {

        List<Long> orgIdsList = new ArrayList<>();
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("base", new DistributeCacheHAPolicy());
        // The key leaves out appId, so calls for different apps with the same user, entity and
        // item share one entry.
        String key = String.valueOf(userId) + "-" + entityId + "-" + permItem;
        // 先清除缓存，重新获取权限组织
        cache.remove(key);
        String value = cache.get(key);

        if (StringUtils.isEmpty(value)) {
            if (StringUtils.isNotEmpty(appId)) {
                // A non-empty app number is turned into the app's id; an empty one is passed on
                // unchanged.
                appId = AppMetadataCache.getAppInfo(appId).getId();
            }
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItem);
            if (result.hasAllOrgPerm()) {
                return null;
            }
            orgIdsList = result.getHasPermOrgs();
            // The list is stored as a JSON array with a timeout of 60. Full-permission results
            // return before this line and are never cached.
            cache.put(key, JSON.toJSONString(orgIdsList), 1 * 60);
        } else {
            String json = cache.get(key);
            orgIdsList = JSON.parseArray(json, Long.class);
        }
        return orgIdsList;
    }

    public static List<Long> getAuthorizedBankOrgId(Long userID, String appid, String entityID, String permissionItem) {

        List<Long> orgIds = new ArrayList<Long>(16);
        // An empty or null app number defaults to am before it is resolved to an app id.
        appid = StringUtils.isEmpty(appid) ? "am" : appid;
        String appId = AppMetadataCache.getAppInfo(appid).getId();
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userID, appId, entityID, permissionItem);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter functionFilter = new QFilter(FISBANKROLL, "=", Boolean.TRUE);
        // With all-organization permission every enabled bank-roll organization is returned.
        // Otherwise the same query is limited to the permitted ids.
        if (allPermOrgs.hasAllOrgPerm()) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryOrgId", BOS_ORG, "id",
                new QFilter[] {enableFilter, functionFilter}, null)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    orgIds.add(row.getLong("id"));
                }
            }
        } else {
            List<Long> orgIdList = allPermOrgs.getHasPermOrgs();
            QFilter pkFilter = new QFilter("id", "in", orgIdList);
            try (DataSet ds =
                QueryServiceHelper.queryDataSet("queryOrgId", BOS_ORG, "id", new QFilter[] {enableFilter, functionFilter, pkFilter}, null)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    orgIds.add(row.getLong("id"));
                }
            }
        }
        return orgIds;
    }

    public static QFilter getAuthorizedBankOrgFilter(Long userID, String appId, String entityID, String permissionItem) {
        // 取用户的有权限组织
        List<Long> orgIdList = getCacheUserPermission(userID, appId, entityID, permissionItem);

        // The id restriction is added only when a list came back, so a user with permission on all
        // organizations gets every enabled organization with fisbankroll set.
        QFilter filter = new QFilter(FISBANKROLL, "=", "1").and("enable", "=", "1");
        if (orgIdList != null) {
            filter = filter.and("id", "in", orgIdList);
        }
        return filter;
    }

}

/*
 * Lists the subordinate organizations of one org in a given view, optionally keeping only the
 * enabled ones by querying bos_org again.
 */
package kd.bd.assistant.plugin.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织数据
 */
public class TmcOrgDataHelper {

    /**
     * 组织在视图中的全部下级组织
     *
     * @param orgViewId   组织视图类型
     * @param orgId       组织
     * @param includeSelf 是否包含组织本身
     * @param onlyEnable  是否只取可用的组织
     */
    public static List<Long> getSecondOrgIds(long orgViewId, long orgId, boolean includeSelf, boolean onlyEnable) {
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewId, Collections.singletonList(orgId), includeSelf);
        // Returns a mutable copy; an empty list skips the enable query.
        if (!onlyEnable || orgIds.isEmpty()) {
            return new ArrayList<>(orgIds);
        }
        // The result follows the query's row order rather than the hierarchy order, and keeps only
        // ids whose enable is "1".
        return QueryServiceHelper.query("bos_org", "id",
                new QFilter[]{new QFilter("id", "in", orgIds), new QFilter("enable", "=", "1")})
                .stream().map(o -> o.getLong("id")).collect(Collectors.toCollection(ArrayList::new));
    }
}

/*
 * Finds which materials have inventory accounting data by querying an entity filtered on a set of
 * material ids, then mapping each returned row back to a shared material id or to an
 * "org#material" key for org-private materials. getNotZeroBalMaterial runs match against the
 * balance entity with no extra filter, so rows whose quantity and cost fields are all zero are
 * dropped. Callers may also call match directly with their own filter, and then every returned row
 * counts. The result set mixes Long and String elements, so callers must build lookup keys exactly
 * the same way.
 */
package kd.bd.assistant.cal;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 存货核算余额校验
 */
public class CalBalanceValidator {
    /**
     * Fields read from each balance row; a row counts only when at least one of them is non-zero,
     * with null treated as zero.
     */
    private static final String[] AMOUNT_FIELDS = {"periodbeginqty", "periodbeginactualcost", "periodinqty", "periodoutqty"};

    /**
     * 有期初余额或本期已发生业务的物料（取存货核算当期余额）。
     *
     * @param pubMaterialIds         共享的物料，命中时返回物料id（Long）
     * @param privateOrg2MaterialIds 核算组织的私有物料，命中时返回 "组织id#物料id"
     */
    public static Set<Object> getNotZeroBalMaterial(Set<Long> pubMaterialIds, Map<Long, Set<Long>> privateOrg2MaterialIds) {
        // A null filter is what turns on the all-zero check inside match.
        return match("cal_balance", String.join(",", AMOUNT_FIELDS), null, pubMaterialIds, privateOrg2MaterialIds);
    }

    /**
     * 实体中（calorg、material）命中物料的行：共享物料给物料id，私有物料给 "组织id#物料id"。
     * 未给出条件时只取金额字段不全为零的行。
     */
    static Set<Object> match(String entity, String fields, QFilter filter, Set<Long> pubMaterialIds,
            Map<Long, Set<Long>> privateOrg2MaterialIds) {
        Set<Object> result = new HashSet<>();
        // Copied so that adding the private ids does not change the caller's shared set; one query
        // then covers both kinds of material.
        Set<Long> materialIds = new HashSet<>(pubMaterialIds);
        privateOrg2MaterialIds.values().forEach(materialIds::addAll);
        // With no material ids at all, an empty set is returned without running a query with an
        // empty in-list.
        if (materialIds.isEmpty()) {
            return result;
        }
        QFilter materialFilter = new QFilter("material", "in", materialIds);
        QFilter[] filters = filter == null ? new QFilter[]{materialFilter} : new QFilter[]{materialFilter, filter};
        for (DynamicObject row : QueryServiceHelper.query(entity, "calorg,material," + fields, filters)) {
            // The zero check applies only without a caller filter; with a filter, any row that
            // passes the query is a hit.
            if (filter == null && isZero(row)) {
                continue;
            }
            long orgId = row.getLong("calorg");
            long materialId = row.getLong("material");
            // Shared ids match whatever org the row belongs to, and one row can add two keys:
            // material 5 shared and also private to org 10 adds both 5 and "10#5".
            if (pubMaterialIds.contains(materialId)) {
                result.add(materialId);
            }
            Set<Long> privateIds = privateOrg2MaterialIds.get(orgId);
            if (privateIds != null && privateIds.contains(materialId)) {
                // Key format must match what callers build, e.g. org 10 and material 5 give the
                // String "10#5".
                result.add(orgId + "#" + materialId);
            }
        }
        return result;
    }

    /**
     * BigDecimal.signum ignores scale, so 0.00 counts as zero; e.g. qty 0, cost null, in 0, out 0
     * gives true.
     */
    private static boolean isZero(DynamicObject row) {
        for (String field : AMOUNT_FIELDS) {
            BigDecimal value = row.getBigDecimal(field);
            if (value != null && value.signum() != 0) {
                return false;
            }
        }
        return true;
    }
}

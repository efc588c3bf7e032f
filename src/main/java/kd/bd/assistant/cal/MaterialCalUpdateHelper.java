/*
 * Checks a batch of material accounting info records before their inventory category changes.
 * Records are split by control strategy into shared material ids ("5") and org-private ones ("7",
 * grouped by creating org); CalBalanceValidator then reports which have a non-zero balance and
 * which have vouchered cost records. The hits are mapped back to record ids, returned as a
 * single-entry map whose key is the balance set and whose value is the voucher set.
 */
package kd.bd.assistant.cal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 物料核算信息修改存货类别前的校验
 */
public class MaterialCalUpdateHelper {

    /**
     * @return key：需参与刷新的核算信息id（物料有余额）；value：存货核算单据已生成凭证的核算信息id
     */
    public Map<Set<Long>, Set<Long>> validate(DynamicObject[] calInfos) {
        Set<Long> pubMaterialIds = new HashSet<>();
        Map<Long, Set<Long>> privateOrg2MaterialIds = new HashMap<>();
        for (DynamicObject info : calInfos) {
            String ctrlstrategy = info.getString("ctrlstrategy");
            // Strategy "7" records are grouped under their creating org, "5" records go to the
            // shared set, and any other strategy is left out of both queries.
            if ("7".equals(ctrlstrategy)) {
                privateOrg2MaterialIds.computeIfAbsent(info.getLong("createorg_id"), k -> new HashSet<>()).add(info.getLong("masterid_id"));
            } else if ("5".equals(ctrlstrategy)) {
                pubMaterialIds.add(info.getLong("masterid_id"));
            }
        }
        Set<Object> balanceHits = CalBalanceValidator.getNotZeroBalMaterial(pubMaterialIds, privateOrg2MaterialIds);
        // The explicit isvoucher = true filter makes match skip its zero check, so any vouchered
        // cost record for the material counts.
        Set<Object> voucherHits = CalBalanceValidator.match("cal_costrecord", "isvoucher", new QFilter("isvoucher", "=", true),
                pubMaterialIds, privateOrg2MaterialIds);
        Set<Long> needRefSet = new HashSet<>();
        Set<Long> hasVoucherSet = new HashSet<>();
        for (DynamicObject info : calInfos) {
            // Must match the keys built in match: a String "org#material" for strategy 7, e.g.
            // "10#5", otherwise a boxed Long, so that contains can find it.
            Object key = "7".equals(info.getString("ctrlstrategy"))
                    ? info.getLong("createorg_id") + "#" + info.getLong("masterid_id") : (Object) info.getLong("masterid_id");
            if (balanceHits.contains(key)) {
                needRefSet.add(info.getLong("id"));
            }
            if (voucherHits.contains(key)) {
                hasVoucherSet.add(info.getLong("id"));
            }
        }
        Map<Set<Long>, Set<Long>> result = new HashMap<>();
        result.put(needRefSet, hasVoucherSet);
        return result;
    }
}

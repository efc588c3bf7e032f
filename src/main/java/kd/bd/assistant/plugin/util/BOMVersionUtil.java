/*
 * Picks BOM version numbers: getAutoVersion walks the version rule entries by seq and returns the
 * first one that isQuoteVersion reports as not yet used by a BOM version of that org and material.
 */
package kd.bd.assistant.plugin.util;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BOM版本号
 */
public class BOMVersionUtil {
    private static final String BOM_VERSION = "bd_bomversion";
    private static final String VERSION_RULE = "bd_bomversionrule";

    /**
     * 按版本规则分录顺序，取组织、物料下第一个未使用的版本；都已使用时返回null。
     */
    public static String getAutoVersion(Object orgId, Object materialId, Object ruleId, String type) {
        // The rule is loaded from cache with only the version and seq fields; a missing rule gives
        // null.
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(ruleId, VERSION_RULE, "entryentity.version, entryentity.seq");
        if (rule == null) {
            return null;
        }
        // Sorted by seq rather than load order: entries seq 2 "V2" and seq 1 "V1" try V1 first.
        List<String> versions = rule.getDynamicObjectCollection("entryentity").stream()
                .sorted(Comparator.comparingInt(e -> e.getInt("seq")))
                .map(e -> e.getString("version")).collect(Collectors.toList());
        for (String version : versions) {
            // Runs one exists query for each candidate until a free version is found.
            if (!isQuoteVersion(orgId, materialId, version, type)) {
                return version;
            }
        }
        return null;
    }

    /**
     * 组织、物料下是否已有该版本号的BOM版本（版本号在组织、物料下唯一，与类型无关）
     */
    public static boolean isQuoteVersion(Object orgId, Object materialId, String version, String type) {
        QFilter filter = new QFilter("createorg", "=", orgId)
                .and("material", "=", materialId)
                .and("name", "=", version);
        return QueryServiceHelper.exists(BOM_VERSION, new QFilter[]{filter});
    }
}

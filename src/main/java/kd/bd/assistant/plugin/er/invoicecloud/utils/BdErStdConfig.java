/*
 * Reads string config values by key from the er_stdconfig entity through two cache layers: first a
 * per-thread cache keyed by a formatted string, then a shared cache region, and only then a
 * database query. Misses are cached as markers, a sentinel object per thread and the text "NULL"
 * in the region, so repeated lookups of an absent key skip the query. getBoolean builds on get and
 * maps a missing value to false.
 */
package kd.bd.assistant.plugin.er.invoicecloud.utils;

import kd.bd.assistant.plugin.er.invoicecloud.cache.utils.ErCacheUtils;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class BdErStdConfig {
    /**
     * Serves both as the shared cache region name and as the entity queried on a cache miss.
     */
    private static final String REGION = "er_stdconfig";
    // 线程缓存中表示空值的占位对象
    private static final Object NULL_OBJECT = new Object();
    private static final Log log = LogFactory.getLog(BdErStdConfig.class);

    @SdkDeprecated
    public static String get(String key) {
        EntityTraceSpan span = EntityTracer.create("stdconfig", "get", new EntityTraceHint(false));
        try {
            span.addTag("key",key);

            // Each key gets its own thread-cache entry, so different keys never share cached
            // values.
            String threadCacheKey = String.format("kd.bd.assistant.plugin.er.invoicecloud.utils.ErStdConfig.get(%s)", key);
            String value = null;
            if (ThreadCache.exists(threadCacheKey)) {
                Object rawValue = ThreadCache.get(threadCacheKey);
                // The sentinel separates a cached miss from a key never looked up in this thread,
                // which is why exists is checked before get.
                if (rawValue == NULL_OBJECT) {
                    value = null;
                } else {
                    value = (String) rawValue;
                }
            } else {
                value = _get(key);

                if (value == null) {
                    ThreadCache.put(threadCacheKey, NULL_OBJECT);
                } else {
                    ThreadCache.put(threadCacheKey, value);
                }
                log.debug("ErStdConfig--key:"+key+",value:"+ (value==null?"":value));
            }
            if (span.isRealtime()) {
                span.addTag("value",String.valueOf(value));
            }
            return value;
        }finally {
            // The span is closed on every path, including exceptions thrown by the lookup.
            if (span != null) {
                span.close();
            }
        }

    }

    private static String _get(String key) {
        String value = ErCacheUtils.get(REGION, key, String.class);
        // "NULL" in any case is the stored miss marker, so a config value that is literally "null"
        // also reads as missing.
        if (StringUtils.equalsIgnoreCase(value, "NULL")) {
            return null;
        }
        // A blank cache entry is not trusted and falls through to the database query.
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        DynamicObject queryOne = QueryServiceHelper.queryOne(REGION, "value", new QFilter[]{new QFilter("key", "=", key)});
        if (queryOne == null) {
            ErCacheUtils.put(REGION, key, "NULL");
            return null;
        }
        value = queryOne.getString("value");
        // Values that are empty or only whitespace count as missing and are cached as "NULL".
        if (value != null && !value.trim().equals("")) {
            ErCacheUtils.put(REGION, key, value);
            return value;
        }
        ErCacheUtils.put(REGION, key, "NULL");
        return null;
    }
    public static boolean getBoolean(String key) {
        String value = get(key);
        if (value == null) {
            return false;
        }
        // Only "true", ignoring case, gives true; values such as "1" or "yes" give false.
        return Boolean.parseBoolean(value);
    }

}

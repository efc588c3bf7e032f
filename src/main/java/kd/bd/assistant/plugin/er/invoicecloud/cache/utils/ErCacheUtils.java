/*
 * Wraps the distributed sessionless cache named "er": values are stored as JSON text under keys
 * formed as region::key and kept for a day. get reads the text and parses it into the requested
 * type; put serializes a value, or removes the entry when the value is null. It also converts an
 * invoice cloud config data object into an InvoiceCloudCfgBO so it can be cached.
 */
package kd.bd.assistant.plugin.er.invoicecloud.cache.utils;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用分布式缓存：值以JSON文本存放，按 区域::键 区分。
 */
public class ErCacheUtils {
    private static final String CACHE_REGION = "er";
    /**
     * 24 * 60 * 60 = 86400 seconds.
     */
    private static final int TIMEOUT_SECONDS = 24 * 60 * 60;

    private static DistributeSessionlessCache cache() {
        // A cache handle is fetched on every call; the class holds no instance.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION, new DistributeCacheHAPolicy());
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String region, String key, Class<T> clazz) {
        String value = (String) cache().get(region + "::" + key);
        // String targets get the raw text with no JSON parsing; a missing key gives null for any
        // type.
        if (value == null || clazz == String.class) {
            return (T) value;
        }
        return JSON.parseObject(value, clazz);
    }

    public static void put(String region, String key, Object value) {
        // Strings are stored as they are and other objects go through fastjson; null leads to
        // removal, so a later get returns null.
        String text = value == null || value instanceof String ? (String) value : JSON.toJSONString(value);
        if (text == null) {
            cache().remove(region + "::" + key);
        } else {
            cache().put(region + "::" + key, text, TIMEOUT_SECONDS);
        }
    }

    public static InvoiceCloudCfgBO transferInvoiceCfgDyoToInvoiceCloudCfgBO(DynamicObject cfg) {
        InvoiceCloudCfgBO bo = new InvoiceCloudCfgBO();
        // The org is read from "org_id", the id column of the org field.
        bo.setOrgId(cfg.getLong("org_id"));
        bo.setTaxRegNum(cfg.getString("taxregnum"));
        bo.setFirmName(cfg.getString("firmname"));
        bo.setClientId(cfg.getString("client_id"));
        bo.setClients(cfg.getString("clients"));
        bo.setClientKey(cfg.getString("clientkey"));
        bo.setClientSecret(cfg.getString("client_secret"));
        bo.setEncryptKey(cfg.getString("encrypt_key"));
        return bo;
    }
}

/*
 * Looks up invoice cloud access settings by tax registration number. Each getter calls getConfig,
 * which tries the distributed cache first; on a miss it loads the config record with that tax
 * number, converts it and caches it. Every getter returns null when no record exists.
 */
package kd.bd.assistant.plugin.er.invoicecloud.cache.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按税号取发票云接入配置：先取缓存，缓存没有时取发票云配置并写入缓存。
 */
public class KingdeeInvoiceCloudConfig {
    private static final String ENTITY = "er_bd_kdinvoicecloudcfg";
    /**
     * Used as the region prefix, so cache keys take the form
     * "er_bd_kdinvoicecloudcfg::taxregnum::" followed by the tax number.
     */
    private static final String TAX_REGION = "er_bd_kdinvoicecloudcfg::taxregnum";

    public static String getClientId(String taxRegNum) {
        InvoiceCloudCfgBO cfg = getConfig(taxRegNum);
        return cfg == null ? null : cfg.getClientId();
    }

    public static String getClientSecret(String taxRegNum) {
        InvoiceCloudCfgBO cfg = getConfig(taxRegNum);
        return cfg == null ? null : cfg.getClientSecret();
    }

    public static String getEncryptKey(String taxRegNum) {
        InvoiceCloudCfgBO cfg = getConfig(taxRegNum);
        return cfg == null ? null : cfg.getEncryptKey();
    }

    private static InvoiceCloudCfgBO getConfig(String taxRegNum) {
        InvoiceCloudCfgBO cfg = ErCacheUtils.get(TAX_REGION, taxRegNum, InvoiceCloudCfgBO.class);
        // A cache hit returns without any data load.
        if (cfg != null) {
            return cfg;
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(ENTITY,
                "org,taxregnum,firmname,client_id,clients,clientkey,client_secret,encrypt_key",
                new QFilter[]{new QFilter("taxregnum", "=", taxRegNum)});
        // A missing record is not cached, so each call for an unknown tax number loads again.
        if (dyn == null) {
            return null;
        }
        cfg = ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO(dyn);
        ErCacheUtils.put(TAX_REGION, taxRegNum, cfg);
        return cfg;
    }
}

/*
 * Save operation for the invoice cloud configuration. It loads the credential, organization and
 * company-name fields, and validates that three client identifiers are filled unless the flag in
 * er_stdconfig is "true". Just before the save transaction, it caches two lookups per record:
 * organization id to tax number, and tax number to a configuration object built from the whole
 * record.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import java.util.List;

import kd.bd.assistant.plugin.er.invoicecloud.cache.utils.ErCacheUtils;
import kd.bd.assistant.plugin.er.invoicecloud.cache.utils.InvoiceCloudCfgBO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 发票云配置保存操作插件
 */
public class ErKdInvoiceCloudCfgSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are listed so that the validator and the cache conversion can read them from
        // the loaded entities.
        List<String> keyList = e.getFieldKeys();
        keyList.add("client_id");
        keyList.add("clients");
        keyList.add("clientkey");
        keyList.add("client_secret");
        keyList.add("encrypt_key");
        keyList.add("org");
        keyList.add("firmname");
    }

    /**
     * @Description 保存前将组织对应的税号、税号对应的发票云配置写入缓存
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dyn : dataEntities) {
            // The organization's primary key, as text, becomes the key in the org cache region.
            String orgkey = dyn.getDynamicObject("org").getPkValue().toString();
            String taxRegNumKey = dyn.getString("taxregnum");
            if (StringUtils.isNotBlank(orgkey)) {
                // The tax number is stored even when blank, so an organization can map to an empty
                // or null value.
                ErCacheUtils.put("er_bd_kdinvoicecloudcfg::org", orgkey, taxRegNumKey);
            }
            if (StringUtils.isNotBlank(taxRegNumKey)) {
                // Only records with a non-blank tax number get a cached configuration, keyed by
                // that number.
                InvoiceCloudCfgBO invoiceCloudCfgBO = ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO(dyn);
                ErCacheUtils.put("er_bd_kdinvoicecloudcfg::taxregnum", taxRegNumKey, invoiceCloudCfgBO);
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    // The flag is read again for each entity, from the row whose key is
                    // "invoicecloud.invoicecloudxh".
                    DynamicObject queryXH = QueryServiceHelper.queryOne("er_stdconfig", "value",
                            new QFilter[]{new QFilter("key","=","invoicecloud.invoicecloudxh")});
                    String value = queryXH.getString("value");
                    boolean isXHEnable = false;
                    // Only the exact string "true" enables the flag; "TRUE", blank or null leave
                    // it off.
                    if (StringUtils.equals(value, "true") ) {
                        isXHEnable = true;
                    }
                    // With the flag off, a blank client_id, clients or clientkey yields one error
                    // for the entity; client_secret and encrypt_key are not checked.
                    if (!isXHEnable && ( StringUtils.isBlank(dataEntity.getString("client_id")) || StringUtils.isBlank(dataEntity.getString("clients"))||
                            StringUtils.isBlank(dataEntity.getString("clientkey"))) ){
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("请录入发票云“组织标识”、“客户端标识”、“接入标识”。", "ErKdInvoiceCloudCfgSaveOp_0", "bd-assistant-formplugin", new Object[0]));
                    }
                }

            }
        });
    }
}

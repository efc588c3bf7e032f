/*
 * Works out which bank-account ids a bank-account lookup should hide, and may also add a filter to
 * that lookup by transfer-view organization. The filter is added only when the form carries the
 * filterTransferViewOrg parameter or its parent form is in the listed bill set. After that, unless
 * the app is ifm or fca, it loads batch app parameters for the selected organizations. It then
 * collects the bd_accountbanks ids of every organization whose parameter switches internal
 * accounts off.
 */
package kd.bd.assistant.helper;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.model.BankAccountModel;
import kd.bos.algo.DataSet;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 银行账户帮助类
 */
public class BankAccountHelper {

    // 业务查找组织
    private static final String FILTER_TRANSFER_VIEW_ORG = "filterTransferViewOrg";

    /**
     * 指定查找组织，与根据内部账户配置，筛除不需要使用的银行账户，只查询需要的
     * @param event 查找事件
     * @param formShowParameter 表单显示参数
     * @param selectCompanyIds 所选组织
     * @param appId 应用标识
     * @return 不显示的银行账户id
     */
    public static Set<Long> getNotNeedBankAccountId(EventObject event, FormShowParameter formShowParameter, List<Long> selectCompanyIds, String appId) {
        Set<Long> acctBankIdNotNeed = new HashSet<>(16);
        // With no selected organizations nothing is filtered and an empty set is returned.
        if (!CollectionUtils.isEmpty(selectCompanyIds)) {
            //指定组织查找 已增加转账视图组织字段的单据
            if (formShowParameter.getCustomParam(FILTER_TRANSFER_VIEW_ORG) != null
                    || StringUtils.isNotEmpty(formShowParameter.getParentFormId())
                    && BankAccountModel.CAS_FILTER_VIEW_ORG_BILL_ENTITY.contains(formShowParameter.getParentFormId())) {
                // 转账视图组织字段
                String entryOrgKey = String.join(".", "transfervieworgentry", "transfervieworg");
                // 只保留未设置转账视图组织或转账视图组织不在所选组织中的账户
                QFilter qFilter = new QFilter(entryOrgKey, "is null", null)
                        .or(entryOrgKey, "not in", selectCompanyIds);
                // Only these two event types receive the filter. For any other event type the
                // lookup is left unfiltered here, but the method goes on to the parameter check.
                if (event instanceof BaseDataCustomControllerEvent) {
                    ((BaseDataCustomControllerEvent) event).addQFilter(qFilter);
                } else if (event instanceof SetFilterEvent) {
                    ((SetFilterEvent) event).getQFilters().add(qFilter);
                }
            }
            // For ifm and fca the transfer-view filter may still have been added, but the
            // internal-account check is skipped, so the result is empty.
            if (Objects.equals(appId, "ifm") || Objects.equals(appId, "fca")) {
                return acctBankIdNotNeed;
            }
            Map<String, Map<String, Object>> orgAppParams = loadBatchAppParameterByOrg(selectCompanyIds);
            // 根据内部账户配置，筛除不需要使用的银行账户
            List<Long> queryOrg = orgAppParams.entrySet().stream().filter(entry -> {
                Map<String, Object> value = entry.getValue();
                if (value == null) {
                    return false;
                }
                Boolean showInnerAccount = (Boolean)value.get("isshowinternalaccount");
                return showInnerAccount != null && (!showInnerAccount);
            }).map(s -> Long.parseLong(s.getKey())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(queryOrg)) {
                // 根据组织查找出账户开户行
                QFilter filter = new QFilter("finorgtype", "=", "1");
                // Try-with-resources closes the DataSet even if reading fails. Only ids of records
                // with finorgtype "1" that belong to the queried organizations are added.
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryBankAcct", "bd_accountbanks", "id",
                        new QFilter[] { new QFilter("company", "in", queryOrg), filter }, null)) {
                    while (ds.hasNext()) {
                        acctBankIdNotNeed.add(ds.next().getLong("id"));
                    }
                }
            }
        }
        return acctBankIdNotNeed;
    }


    /**
     * 批量获取组织的应用参数
     */
    private static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(List<Long> selectCompanyIds) {
        // Parameters are always read from app am with view type "08", whatever appId the caller
        // passed. The result is keyed by organization id as text.
        AppParam param = new AppParam();
        param.setViewType("08");
        param.setAppId(AppMetadataCache.getAppInfo("am").getId());
        return SystemParamServiceHelper.loadBatchAppParameterByOrg(param, selectCompanyIds);
    }
}

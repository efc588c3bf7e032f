/*
 * Shows a risk-warning and disclaimer form for a submit or audit of a sensitive-parameter change,
 * then hands the user's confirmation back to the opening form. On new data it fills the warning
 * texts and loads the disclaimer text. In submit mode that text comes from the newest matching
 * disclaimer config. Otherwise it comes from the disclaimer already linked to the bill. The chosen
 * disclaimer id is kept in the page cache under "disclaimer". When this form's own operation
 * succeeds, the id and the operation key to re-run are returned to the parent view. The protected
 * getters let a subclass swap the entity, the texts and the operation keys.
 */
package kd.bd.assistant.formplugin.param;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bd.assistant.plugin.helper.EmptyUtil;
import kd.bd.assistant.plugin.helper.TmcViewInputHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 敏感参数变更审核免责提示
 */
public class SensitiveParamDisclaimerPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Tips are set before the main text; both depend on isSign, which reads the "opkey" custom
        // parameter passed by the opening form.
        super.afterCreateNewData(e);
        // 初始化提示消息信息
        initTipMsgInfo();
        // 设置主体条款文本
        setMainTextInfo();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 判断是否是提交
        boolean isSign = isSign();
        // Submit mode shows the sign and cancel buttons; audit mode shows only the acknowledge
        // button.
        this.getView().setVisible(isSign, "btnsign", "btncancel");
        this.getView().setVisible(!isSign, "btnack");
        // 如果是知悉，主条款同意文言与提交不同
        if (!isSign) {
            FieldEdit fieldEdit = this.getControl("agree");
            fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("我已知悉上述《风险告知》",
                "SensitiveParamDisclaimerPlugin_8", "bd-assistant-formplugin", new Object[0])));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // On a failed or missing result the cached disclaimer id is kept and nothing is returned,
        // so the user can retry.
        OperationResult operationResult = args.getOperationResult();
        // 操作失败，则返回
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }

        // 根据当前操作确定返回提交或者审核的opkey
        String opKey = args.getOperateKey();
        Map<String, Object> returnMap = new HashMap<>(16);
        // Only an operation keyed "sign" maps back to the submit key "submit"; any other
        // successful operation here, such as the acknowledge button's, maps to the audit key
        // "audit".
        String returnOp = "sign".equals(opKey) ? signOpKey() : knowOpKey();
        returnMap.put("opkey", returnOp);
        // 免责声明中的主键id
        String disclaimerId = getPageCache().get("disclaimer");
        returnMap.put("disclaimer", disclaimerId);
        // The cache entry is removed once read, so a later return cannot reuse this id.
        getPageCache().remove("disclaimer");
        returnMap.put("opkey", returnOp);
        // 返回操作key、免责声明id
        this.getView().returnDataToParent(returnMap);
    }

    /**
     * 设置免责声明文本
     */
    private void setMainTextInfo() {
        // Submit mode picks a config by entity number, changed parameter and language. Audit mode
        // reuses the disclaimer the bill was submitted with, so the approver sees the same text.
        if (isSign()) {
            QFilter qFilter = new QFilter("billentity.number", QCP.equals, this.getEntityNumber());
            // getParam reads the bill and falls back to the parent view's unsaved "changeparam".
            // With no parameter, the filter matches configs for every parameter of the entity.
            String param = this.getParam();
            if (param != null) {
                qFilter.and("param", QCP.equals, param);
            }
            Lang language = RequestContext.get().getLang();
            // Only zh_CN matches itself; every other language, zh_TW included, falls back to the
            // en_US disclaimer.
            if (Lang.zh_CN.equals(language)) {
                qFilter.and("language", QCP.equals, Lang.zh_CN.toString());
            } else {
                qFilter.and("language", QCP.equals, Lang.en_US.toString());
            }

            // 获取对应的最新版本免责声明配置
            Map<Object, DynamicObject> configMap =
                BusinessDataServiceHelper.loadFromCache("bd_disclaimer_config", "id,maintext", qFilter.toArray(),
                    "version desc");
            if(!configMap.isEmpty()) {
                // The query is sorted by "version desc", so the first value taken is meant to be
                // the highest version.
                DynamicObject config = configMap.values().stream().findFirst().get();
                setMainTextInfoByConfig(config);
            }
            // 无免责文本则免责同意框不可用
            if (configMap.isEmpty()) {
                // With no config, the agree box stays disabled, so the user cannot confirm.
                this.getView().setEnable(false, "agree");
            }
        } else {
            DynamicObject bill = this.getBillInfo();
            setMainTextInfoByConfig(bill);
        }
    }

    /**
     * Reads the disclaimer fields through the bill's "disclaimer" reference, aliased to id and
     * maintext so setMainTextInfoByConfig can read either a config or a bill row.
     */
    protected DynamicObject getBillInfo() {
        QFilter filter = new QFilter("id", QCP.equals, this.getBillId());
        String selectProps = "disclaimer.id as id,disclaimer.maintext as maintext";
        // 如果是敏感参数变更，则还需增加获取changeparam属性
        if ("bd_sensitiveparam_change".equals(this.getEntityNumber())) {
            selectProps += ",changeparam";
        }
        return QueryServiceHelper.queryOne(this.getEntityNumber(), selectProps, filter.toArray());
    }

    /**
     * 根据配置信息设置主条款文本信息
     */
    private void setMainTextInfoByConfig(DynamicObject config) {
        // An empty text disables the agree box. The id is cached even then, and afterDoOperation
        // later returns it.
        String mainText = config.getString("maintext");
        this.getView().setEnable(EmptyUtil.isNoEmpty(mainText), "agree");
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "maintext", mainText);
        this.getPageCache().put("disclaimer", config.getString("id"));
    }

    /**
     * 初始提示消息信息
     */
    private void initTipMsgInfo() {
        // In audit mode getShortTips returns text and the short-tips field is shown; in submit
        // mode it returns null and the field is hidden.
        String warnTips = isSign() ? getSignWarnTips() : getKnowWarnTips();
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "warntips", warnTips);
        String shortTips = getShortTips();
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "shorttips", shortTips);
        this.getView().setVisible(EmptyUtil.isNoEmpty(shortTips), "shorttips");
    }

    /**
     * 获取OPKey
     */
    private String getOpKey() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return formShowParameter.getCustomParam("opkey");
    }

    /**
     * 获取单据Id
     */
    private Long getBillId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The id arrives as a string cut from an operation message; a missing or non-numeric value
        // makes parseLong throw NumberFormatException.
        return Long.parseLong((String) formShowParameter.getCustomParam("billid"));
    }

    /**
     * 是否是提交操作
     */
    protected boolean isSign() {
        // A missing opkey gives false, so the form falls back to audit mode.
        return signOpKey().equals(this.getOpKey());
    }

    /**
     * 获取实体编码
     */
    protected String getEntityNumber() {
        return "bd_sensitiveparam_change";
    }

    /**
     * 获取提交操作警告信息
     */
    protected String getSignWarnTips() {
        // Lines are joined with "\r" so each sentence shows on its own line in the tips field.
        String warnTips = ResManager.loadKDString("高风险提示-请再次确认：",
            "SensitiveParamDisclaimerPlugin_0", "bd-assistant-formplugin", new Object[0]) + "\r"
            + ResManager.loadKDString("您即将提交对敏感参数的变更，请确保所填写的信息准确无误。",
            "SensitiveParamDisclaimerPlugin_1", "bd-assistant-formplugin", new Object[0]) + "\r"
            + ResManager.loadKDString("请注意，参数变更可能导致支付风险上升，造成公司经济损失，请再次核对修改内容！",
            "SensitiveParamDisclaimerPlugin_2", "bd-assistant-formplugin", new Object[0]);
        return warnTips;
    }

    /**
     * 获取知悉操作警告信息
     */
    protected String getKnowWarnTips() {
        String warnTips = ResManager.loadKDString("高风险提示：", "SensitiveParamDisclaimerPlugin_3",
            "bd-assistant-formplugin", new Object[0]) + "\r"
            + ResManager.loadKDString("您正在审批敏感参数变更申请。", "SensitiveParamDisclaimerPlugin_4",
            "bd-assistant-formplugin", new Object[0]) + "\r"
            + ResManager.loadKDString("此参数的变更将直接影响支付风险控制，不恰当的设置可能导致支付风险上升，造成公司经济损失。",
            "SensitiveParamDisclaimerPlugin_5", "bd-assistant-formplugin", new Object[0]) + "\r"
            + ResManager.loadKDString("请严格审阅变更内容，确保符合公司安全策略和业务要求。",
            "SensitiveParamDisclaimerPlugin_6", "bd-assistant-formplugin", new Object[0]);
        return warnTips;
    }

    /**
     * 获取简短提示信息，提交操作时没有简短提示信息
     */
    protected String getShortTips() {
        if (!isSign()) {
            return ResManager.loadKDString("您的审批将承担决策权责。", "SensitiveParamDisclaimerPlugin_7",
                "bd-assistant-formplugin", new Object[0]);
        }
        return null;
    }

    /**
     * 提交操作Key
     */
    protected String signOpKey() {
        return "submit";
    }

    /**
     * 知悉操作Key
     */
    protected String knowOpKey() {
        return "audit";
    }

    protected String getParam() {
        DynamicObject bill = this.getBillInfo();
        if (EmptyUtil.isNoEmpty(bill)) {
            return bill.getString("changeparam");
        }
        // No bill row was found, so the change parameter is read from the parent form's model.
        return (String) this.getView().getParentView().getModel().getValue("changeparam");
    }
}

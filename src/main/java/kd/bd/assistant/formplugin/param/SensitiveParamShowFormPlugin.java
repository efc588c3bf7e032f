/*
 * Opens a disclaimer confirmation form when a submit or audit fails with a specific rolled-back
 * message, and re-runs the operation once the user confirms. afterDoOperation looks for the marker
 * "beforeTransactionOpCancel" in the failure message and takes the bill id from the text after the
 * first "#". For example, "beforeTransactionOpCancel#1024" passes billid "1024". The modal form
 * returns an operation key and a disclaimer id. closedCallBack then invokes that operation again
 * with the "disclaimer" and "isDoneConfirm" option variables set. The server side can use these to
 * let it pass the second time.
 */
package kd.bd.assistant.formplugin.param;

import java.util.Map;

import kd.bd.assistant.plugin.helper.EmptyUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 敏感参数变更免责声明提示表单
 */
public class SensitiveParamShowFormPlugin extends AbstractFormPlugin {
    /**
     * 免责声明确认表单关闭回调标识
     */
    public static final String DISCLAIMER_CONFIRM_BACK = "DISCLAIMER_CONFIRM_BACK";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        String operateKey = e.getOperateKey();
        // 确定操作失败
        if ((StringUtils.equals(signOpKey(), operateKey) || StringUtils.equals(knowOpKey(), operateKey))
            && operationResult != null && !operationResult.isSuccess()) {
            // 判断错误码是否是出现异常事务回滚
            if (EmptyUtil.isNoEmpty(operationResult.getMessage())) {
                // Other failures, including ones with no message, are left to the normal error
                // display.
                if (operationResult.getMessage().contains("beforeTransactionOpCancel")) {
                    // 需要展示免责表单的二次确认
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId(getShowFormId());
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The form reads this key to choose submit or audit mode, so it must equal
                    // signOpKey or knowOpKey.
                    showParameter.setCustomParam("opkey", e.getOperateKey());
                    // 消息中“#”后为单据id
                    showParameter.setCustomParam("billid", operationResult.getMessage().split("#")[1]);
                    showParameter.setCloseCallBack(new CloseCallBack(this, DISCLAIMER_CONFIRM_BACK));
                    this.getView().showForm(showParameter);
                }

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (DISCLAIMER_CONFIRM_BACK.equals(actionId)) {
            Object returnData = event.getReturnData();
            // An empty return means the form was closed without confirming, so the operation is
            // not repeated.
            if (EmptyUtil.isNoEmpty(returnData)) {
                Map<String, Object> returnMap = (Map<String, Object>) returnData;
                String returnOp = (String) returnMap.get("opkey");
                // 免责声明配置主键id
                String disclaimerId = (String) returnMap.get("disclaimer");
                // 第二步点击确认，需要重新给操作执行操作赋值操作选项值
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("disclaimer", disclaimerId);
                // Set as the string "true", the form in which operation option variables are
                // stored.
                operateOption.setVariableValue("isDoneConfirm", Boolean.TRUE.toString());
                this.getView().invokeOperation(returnOp, operateOption);
            }
        }
    }

    /**
     * 获取展示表单Id
     */
    protected String getShowFormId() {
        return "bd_param_disclaimer";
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

}

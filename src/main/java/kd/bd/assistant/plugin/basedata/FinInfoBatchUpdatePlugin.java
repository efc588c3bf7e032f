/*
 * Copies financial values chosen on this dialog onto records named by the caller. The caller
 * passes "entitynumber" and "ids" as custom params. Clicking btnok reads the dialog fields once,
 * then loads and saves the targets in batches through setFields. The parent gets "success" or a
 * failure message, and the dialog closes either way.
 */
package kd.bd.assistant.plugin.basedata;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 财务信息批量更新插件
 * 将当前页面选择的值批量更新到传入的数据
 */
public class FinInfoBatchUpdatePlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(FinInfoBatchUpdatePlugin.class);

    private static final String BTN_OK = "btnok";
    private static final String FIELD_ACCOUNTORG = "accountorg";
    private static final String FIELD_CURRENCY = "currency";
    private static final String FIELD_EXRATETABLE = "exratetable";
    private static final String FIELD_ISINVOICE = "isinvoice";
    private static final String FIELD_COSTCARRYMETHOD = "costcarrymethod";
    private static final String FIELD_FEECARRYMETHOD = "feecarrymethod";

    /**
     * profitcenter is loaded with the targets, but setFields does not change it.
     */
    private static final String SELECT_PROPERTIES = "id,accountorg,profitcenter,currency,exratetable,isinvoice,costcarrymethod,feecarrymethod";

    private static final String PARAM_ENTITY_NUMBER = "entitynumber";
    private static final String PARAM_IDS = "ids";

    private static final String RESULT_SUCCESS = "success";

    /**
     * For example, 250 ids give batches of 100, 100 and 50, each loaded and saved once.
     */
    private static final int BATCH_SIZE = 100;

    private static final String VALUE_NOT = "NOT";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册按钮点击事件
        addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The key is lowercased so that it matches the lowercase constant.
        String key = control.getKey().toLowerCase();
        if (BTN_OK.equals(key)) {
            // 执行更新操作
            doBatchUpdate();
        }
    }

    /**
     * 执行批量更新操作
     */
    private void doBatchUpdate() {
        // 获取参数
        String entityNumber = getView().getFormShowParameter().getCustomParam(PARAM_ENTITY_NUMBER);
        // The id values are used as given, as the operand of an "in" filter.
        List<Object> ids = getView().getFormShowParameter().getCustomParam(PARAM_IDS);

        // With no ids, only a tip is shown: the dialog stays open and nothing is returned to the
        // parent.
        if (ids == null || ids.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("未找到需要更新的数据。", "FinInfoBatchUpdatePlugin_0", "bd-assistant-formplugin", new Object[0]));
            return;
        }

        // 获取当前页面选择的值
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue(FIELD_ACCOUNTORG);
        DynamicObject currency = (DynamicObject) this.getModel().getValue(FIELD_CURRENCY);
        DynamicObject exratetable = (DynamicObject) this.getModel().getValue(FIELD_EXRATETABLE);
        // The values are read once before the batches, so every target gets the same values.
        boolean isinvoice = (Boolean) this.getModel().getValue(FIELD_ISINVOICE);
        Object costcarrymethod = this.getModel().getValue(FIELD_COSTCARRYMETHOD);
        Object feecarrymethod = this.getModel().getValue(FIELD_FEECARRYMETHOD);

        try {
            // 分批处理
            Lists.partition(ids, BATCH_SIZE).forEach(batchIds -> {
                QFilter idFilter = new QFilter("id", "in", batchIds);
                DynamicObject[] targets = BusinessDataServiceHelper.load(entityNumber, SELECT_PROPERTIES,
                        new QFilter[]{idFilter});

                if (targets == null || targets.length <= 0) {
                    // Returning from the lambda skips only this batch; ids that match no record
                    // are passed over silently.
                    return;
                }

                // 更新目标数据
                for (DynamicObject target : targets) {
                    setFields(target, accountorg, currency, exratetable, isinvoice, costcarrymethod, feecarrymethod);
                }

                // 保存更新
                SaveServiceHelper.save(targets);
            });

            // count is the number of ids passed in, not the number of records found.
            log.info("FinInfoBatchUpdatePlugin.doBatchUpdate entityNumber={}, count={}", entityNumber, ids.size());

            // 返回f7回调更新list
            getView().returnDataToParent(RESULT_SUCCESS);
            // 关闭页面
            getView().invokeOperation("close");
        } catch (Exception ex) {
            // On any exception the parent receives the formatted failure text in place of
            // "success"; the page closes in both paths.
            log.error("FinInfoBatchUpdatePlugin.doBatchUpdate failed", ex);
            // 返回失败消息
            getView().returnDataToParent(String.format(ResManager.loadKDString("批量更新失败：%1$s", "FinInfoBatchUpdatePlugin_3", "bd-assistant-formplugin", new Object[0]), ex.getMessage()));
            // 关闭页面
            getView().invokeOperation("close");
        }
    }

    /**
     * 设置目标对象的字段值
     */
    private void setFields(DynamicObject target, DynamicObject accountorg, DynamicObject currency,
                           DynamicObject exratetable, boolean isinvoice, Object costcarrymethod,
                           Object feecarrymethod) {
        // 核算组织：只有在原值为空时才赋值
        DynamicObject oldActOrg = target.getDynamicObject(FIELD_ACCOUNTORG);
        // An existing accounting org is kept; only an empty one is filled from the dialog.
        if (oldActOrg == null) {
            target.set(FIELD_ACCOUNTORG, accountorg);
        }

        // 其他字段直接赋值
        target.set(FIELD_CURRENCY, currency);
        target.set(FIELD_EXRATETABLE, exratetable);
        target.set(FIELD_ISINVOICE, isinvoice);
        target.set(FIELD_COSTCARRYMETHOD, costcarrymethod);
        target.set(FIELD_FEECARRYMETHOD, feecarrymethod);
    }
}

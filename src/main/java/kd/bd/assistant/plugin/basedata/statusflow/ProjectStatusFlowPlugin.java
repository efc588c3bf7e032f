/*
 * Feeds a custom chart control with status-flow models built by StatusFlowDataBuilder. After data
 * binding it pushes the initial model with an empty category. When the control later raises its
 * tab-switch event with a JSON payload, the category id is read from that payload and the model
 * for that category is pushed. Both push paths look up the same control key, do nothing if it is
 * absent, and hand a whole model to setData.
 */
package kd.bd.assistant.plugin.basedata.statusflow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bd.assistant.project.statusflow.helper.StatusFlowDataBuilder;
import kd.bd.assistant.project.statusflow.model.ProjectStatusFlowModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 项目状态静态流程图 - 表单插件
 * <p>
 * 功能：
 *  1. 绑定数据后向自定义控件推送初始数据
 *  2. 响应自定义控件的页签切换事件，推送对应分类的数据
 * </p>
 */
public class ProjectStatusFlowPlugin extends AbstractFormPlugin {

    // 自定义控件标识
    private static final String CTR_KEY = "ctl_flowchart";

    // 控件事件名称
    private static final String EVENT_SWITCH_TAB = "onSwitchTab";

    // 参数 Key
    private static final String PARAM_CATEGORY_ID = "categoryId";

    /**
     * The initial push waits until data is bound, and it passes an empty string as the starting
     * category.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化：默认空分类
        this.pushInitData("");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // 监听自定义控件事件
        if (!CTR_KEY.equals(e.getKey())) {
            return;
        }

        String eventName = e.getEventName();

        // Only the tab-switch event is handled, and other event names from this control are
        // dropped.
        if (EVENT_SWITCH_TAB.equals(eventName)) {
            String eventArgs = e.getEventArgs();
            // The payload is parsed as a JSON object, for example {"categoryId":"c1"}, and a
            // missing categoryId key yields null, which is passed to the builder unchanged.
            JSONObject args = JSON.parseObject(eventArgs);
            String categoryId = args.getString(PARAM_CATEGORY_ID);
            this.pushSwitchTabData(categoryId);
        }
    }

    // ================== 核心业务方法 ==================

    /**
     * 初始化推送
     */
    private void pushInitData(String categoryId) {
        CustomControl control = this.getControl(CTR_KEY);
        if (control == null) return;
        ProjectStatusFlowModel model = StatusFlowDataBuilder.buildInitData(categoryId);
        control.setData(model);
    }

    /**
     * Tab 切换逻辑
     */
    private void pushSwitchTabData(String categoryId) {
        // This mirrors pushInitData and differs only in the builder method that produces the
        // model.
        CustomControl control = this.getControl(CTR_KEY);
        if (control == null) return;
        ProjectStatusFlowModel model = StatusFlowDataBuilder.buildSwitchTabData(categoryId);
        control.setData(model);

    }

}

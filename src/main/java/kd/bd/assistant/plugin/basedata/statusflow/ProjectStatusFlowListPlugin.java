/*
 * Lets a list page open a status-flow chart popup from one toolbar button. registerListener
 * attaches this plugin to the toolbar's clicks, itemClick picks out the flowchart button key, and
 * showStatusFlowForm opens the popup form as a fixed-size modal.
 */
package kd.bd.assistant.plugin.basedata.statusflow;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 项目状态流程图列表插件
 * 功能：
 *  1) 点击状态流程图按钮 → 弹出 bd_projectstatus_flow 表单
 */
public class ProjectStatusFlowListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ProjectStatusFlowListPlugin.class);

    // 工具栏 key
    private static final String TOOLBAR_KEY = "toolbarap";

    // 按钮 key
    private static final String BTN_STATUS_FLOWCHART = "bar_status_flowchart";

    // 表单 ID（流程图弹窗表单）
    private static final String FORM_STATUS_FLOW = "bd_projectstatus_flow";

    /**
     * 生命周期：注册事件监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getView().getControl(TOOLBAR_KEY);
        // Pages without this toolbar key still load, but its button clicks are then not routed to
        // itemClick here.
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
    }

    /**
     * 工具栏按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        // 处理状态流程图按钮
        if (StringUtils.equals(BTN_STATUS_FLOWCHART, itemKey)) {
            logger.info("ProjectStatusListPlugin: 触发项目状态流程图按钮，准备打开流程图弹窗。");
            this.showStatusFlowForm();
        }
    }

    /**
     * 打开弹窗表单
     */
    private void showStatusFlowForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_STATUS_FLOW);
        // Modal show type keeps the list page blocked until the popup is closed.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        // The popup size is fixed in pixels and passed as inline CSS on the open style.
        css.setWidth("1080px");
        css.setHeight("600px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(showParameter);
    }
}

/*
 * Sets model values while hiding side effects: the first two methods restore the data-changed
 * flag, and the third suppresses change events.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 界面赋值
 */
public class TmcViewInputHelper {

    /**
     * 赋值，不改变数据已修改标识
     */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        // The flag is captured before the set and restored after it, so a form that was unmodified
        // still reads false after the assignment.
        boolean changed = model.getDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value, row);
        model.setDataChanged(changed);
    }

    /**
     * 赋值，不触发值改变事件，再刷新字段
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        // beginInit and endInit around setValue stop property-change events; because the view is
        // not refreshed then, updateView refreshes that field and row afterwards.
        model.beginInit();
        model.setValue(key, value, row);
        model.endInit();
        view.updateView(key, row);
    }
}

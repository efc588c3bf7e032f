/*
 * Lists only the newest disclaimer record of each type, and opens the linked disclaimer in a modal
 * view form when its hyperlink column is clicked. setFilter runs the list's own filters as a query
 * ordered by newest creation time, keeps the first id per type, and replaces the filters with an
 * id-in filter. The click handler reads the focused row id, looks up that record's disclaimer, and
 * passes it to the view form as a custom parameter.
 */
package kd.bd.assistant.formplugin.disclaimer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *
 * 表单插件 – 单据列表
 *
 *
 */
@SuppressWarnings("all")
public class DisclaimerRecordLayoutList extends AbstractListPlugin implements HyperLinkClickListener {

    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billlistap = this.getControl("billlistap");
        billlistap.addHyperClickListener(this);
    }

    @Override
    public void  setFilter(SetFilterEvent e){
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        //根据条件查询出记录
        DynamicObjectCollection query = QueryServiceHelper.query("bd_disclaimer_record", "id,type", qFilters.toArray(new QFilter[0]), "createtime desc");
        //处理集合 相同类型取最后一条记录
        List<Long> idList = query.stream()
                .collect(Collectors.collectingAndThen(Collectors.toMap(obj -> obj.getString("type"), obj -> (Long) obj.get("id"),
                                (existing, replacement) -> existing), map -> new ArrayList<>(map.values())));
        // The original filters are dropped because the id list already reflects them; leaving them
        // in place would filter the rows twice.
        e.getQFilters().clear();
        //查询
        e.getQFilters().add(new QFilter("id","in",idList));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        String fieldName = args.getFieldName();
        if ("cardlistcolumnap2".equals(fieldName)) {
            //阻止点击事件
            args.setCancel(true);
            BillList billlistap = this.getControl("billlistap");
            Long id = (Long) billlistap.getFocusRowPkId();
            // A missing or zero focused id opens nothing.
            if (id == null || id == 0L) return;
            //查询免责声明信息
            DynamicObject record = QueryServiceHelper.queryOne("bd_disclaimer_record", "disclaimer,disclaimer.name", new QFilter[]{new QFilter("id", "=", id)});
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bd_disclaimer_view");
            // 设置弹出页面打开方式 弹出
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The disclaimer value travels as a string, and the view form parses it back to a long
            // id.
            showParameter.setCustomParam("disclaimer",record.getString("disclaimer"));
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

}

/*
 * Shows which forms reference a project. On the project list, the viewreference operation checks
 * that exactly one project is selected and that it is referenced. It then opens bd_project_ref
 * non-modally, passing the project's primary key as the proId custom parameter. When that form
 * creates its data, it reads proId and asks the reference helper for every referencing entity. It
 * adds one entry row per reference with the referencing form's display name and, when found, its
 * app and cloud names. The list-side and form-side methods run on different views and share only
 * the proId parameter.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

/**
 * 查看项目引用
 *
 */
public class ProjectRefListPlugin extends AbstractFormPlugin {
    /**
     * Control key of the project list, from which beforeDoOperation reads the selection.
     */
    private static final String BILLLISTID = "billlistap";

    @Override public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object proId = customParams.get("proId");
        // proId is absent when the form is opened other than through viewreference; the entry then
        // stays empty.
        if (proId == null) {
            return;
        }
        // Both lookup maps are built once per load, so each reference row is resolved from memory
        // instead of by a service call.
        Map<String, DynamicObject> bizCloudMap = getBizCloudMap();
        Map<String, DynamicObject> bizAppMap = getBizAppMap();
        List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs("bd_project", proId);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObjectType dt = entryEntity.getDynamicObjectType();
        // Rows are appended in the order the helper returns references, and none are deduplicated.
        for (BaseDataRefenceKey ref : allRefs) {
            String refFormId = ref.getRefEntityKey();
            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refFormId);
            DynamicObject dynamicObject = this.getDynamicObject(dt);
            DynamicObject app = bizAppMap.get(refMainType.getAppId());
            // When no app is found, the app and cloud columns stay empty, but the bill type column
            // is still filled.
            if (app != null) {
                dynamicObject.set("appname", app.getString("name"));
                DynamicObject bizCloud = bizCloudMap.get(app.getString("bizcloud"));
                // The app's bizcloud value is matched against cloud ids, which is how
                // getBizCloudMap keys its entries. On a miss the cloud stays blank.
                if (bizCloud != null) {
                    dynamicObject.set("bizcloud", bizCloud.getString("name"));
                }
            }
            dynamicObject.set("billtype", refMainType.getDisplayName().getLocaleValue());
            entryEntity.add(dynamicObject);
        }
        // Rows were added to the collection directly, so the model's entry cache and the grid must
        // both be refreshed before the rows show.
        this.getModel().updateEntryCache(entryEntity);
        this.getView().updateView("entryentity");
    }

    /**
     * Creates a blank row of the entry's type, giving each reference its own fresh object.
     */
    public DynamicObject getDynamicObject(DynamicObjectType dt) {
        return new DynamicObject(dt);
    }

    /**
     * Indexes all business apps by number. Apps with a null number are dropped, and a later app
     * with the same number replaces an earlier one.
     */
    public Map<String, DynamicObject> getBizAppMap() {
        Map<String, DynamicObject> bizAppMap = new HashMap<>(16);
        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
        for (DynamicObject bizApp : allBizApps) {
            String number = bizApp.getString("number");
            if (number != null) {
                bizAppMap.put(number, bizApp);
            }
        }
        return bizAppMap;
    }

    /**
     * Indexes all business clouds by id and skips null ids. afterCreateNewData looks clouds up by
     * an app's bizcloud value.
     */
    public Map<String, DynamicObject> getBizCloudMap() {
        Map<String, DynamicObject> bizCloudMap = new HashMap<>(16);
        DynamicObjectCollection allBizClouds = BizCloudServiceHelp.getAllBizClouds();
        for (DynamicObject bizCloud : allBizClouds) {
            String id = bizCloud.getString("id");
            if (id != null) {
                bizCloudMap.put(id, bizCloud);
            }
        }
        return bizCloudMap;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Any other operation key is left untouched.
        if (StringUtils.equals(operateKey, "viewreference")) {
            BillList billList = this.getControl(BILLLISTID);
            ListSelectedRowCollection selectedRows =
                    billList.getSelectedRows().getBillListSelectedRowCollection();
            // Each of the three checks shows a tip and cancels the operation. The form opens only
            // when a single selected project is referenced.
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请选择项目。", "ProjectRefListPlugin_1", "bd-assistant-formplugin"));
                args.setCancel(true);
                return;
            }
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请选择单个项目。", "ProjectRefListPlugin_2", "bd-assistant-formplugin"));
                args.setCancel(true);
                return;
            }
            ListSelectedRow selectedRow = selectedRows.get(0);
            boolean isReferenced =
                    BaseDataRefrenceHelper.isRefrenced("bd_project", selectedRow.getPrimaryKeyValue());
            if (!isReferenced) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("该项目没有被引用。", "ProjectRefListPlugin_3", "bd-assistant-formplugin"));
                args.setCancel(true);
                return;
            }
            // The operation itself is not cancelled after the form opens.
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bd_project_ref");
            param.getOpenStyle().setShowType(ShowType.NonModal);
            param.setCustomParam("proId", selectedRow.getPrimaryKeyValue());
            this.getView().showForm(param);
        }
    }
}

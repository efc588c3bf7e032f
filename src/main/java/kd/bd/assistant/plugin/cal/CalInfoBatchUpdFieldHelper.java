/*
 * Drives a modal batch-edit flow for calculation-info records. showBatchUpdForm vets the selected
 * list rows, then opens a dialog whose custom parameters carry the entity number, the ids and an
 * id-to-number map. The other public methods take that dialog's view; each resolves the chosen
 * field's metadata through getSuperFormFieldProp, then shows, fills or filters the one value
 * control that matches its property type. batchUpdate reads the value from that control and drops
 * locked, forbidden or business-blocked records. It saves the rest through the save operation,
 * reports the outcome on the parent view and writes an application log entry. The parameters built
 * by prepareFormParams are the state every later step reads, so the dialog has to be opened
 * through showBatchUpdForm.
 */
package kd.bd.assistant.plugin.cal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.assistant.cal.CalBalanceValidator;
import kd.bd.assistant.cal.CalMServiceHelper;
import kd.bd.assistant.cal.CalMServiceUtils;
import kd.bd.assistant.cal.MaterialCalUpdateHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.JSONUtils;

/**
 * 核算信息-显示界面通用批量修改辅助类。
 * 当前支持bd_materialcalinfo
 */
public class CalInfoBatchUpdFieldHelper {

    /**
     * Shared logger; batchUpdate, doUpdate and the helpers record counts, save outcomes and caught
     * exceptions here.
     */
    private static final Log log = LogFactory.getLog(CalInfoBatchUpdFieldHelper.class);

    /**
     * 字段值控件标识
     */
    public static final String KEY_UPDATE_VALUE_F7 = "updatevaluef7";
    /**
     * These keys name the dialog's value controls; hideAllUpdValControl hides all six, and
     * setUpdValVisibility shows the single one that matches the field's property type.
     */
    private static final String KEY_UPDATE_VALUE_COMBO = "updatevaluecombo";
    private static final String KEY_UPDATE_VALUE_MULCOMBO = "updatevaluemulcombo";
    private static final String KEY_UPDATE_VALUE_CHECKBOX = "updatevaluecheckbox";
    private static final String KEY_UPDATE_VALUE_QTY = "updatevalueqty";
    private static final String KEY_UPDATE_VALUE_TEXT = "updatevaluetext";
    /**
     * Receives the base entity id of a basedata field in setUpdValOptions.
     */
    private static final String KEY_ITEM_CLASS_TYPE_FIELD = "itemclasstypefield";
    /**
     * Dialog field that setUpdValOptions sets to the lowest-precision unit found among the
     * selected records when a quantity field is chosen.
     */
    private static final String MEASUREUNIT = "measureunit";
    /**
     * Audit field names that doUpdate stamps on every record it saves, alongside the edited field.
     */
    private static final String KEY_MODIFY_TIME = "modifytime";
    private static final String KEY_MODIFIER = "modifier";
    /**
     * Custom-parameter keys written by prepareFormParams and read back from the dialog's show
     * parameter; both sides must use the same keys or the lookups return null.
     */
    private static final String KEY_ENTITYNUMBER_PARAM = "entityNumber";
    private static final String KEY_DATAIDS_PARAM = "dataIds";
    private static final String KEY_ID_NUMBER_MAP = "idNumberMap";
    public static final String KEY_OK_BTN = "btnok";
    /**
     * Custom parameter through which updValF7Filter passes an org field's org function to the F7
     * list.
     */
    private static final String KEY_ORG_FUNC_ID = "orgFuncId";
    /**
     * Form id of the shared operation-result dialog, used both for rejected selections and for
     * partial batch results.
     */
    private static final String KEY_BOS_OPERATIONRESULT = "bos_operationresult";

    /**
     * Separator between accumulated error lines; selectedRecordChecking strips it when only one
     * message is shown, and getOperateErrMsg appends it after each message.
     */
    private static final String LINE_BREAK = "\r\n";

    /**
     * 非出厂预置的标准产品字段，不允许批量修改
     */
    private static final Set<String> MATERIAL_FORBIDDEN_UPD_FIELDS = Stream.of("number", "name", "status",
            "creator", "modifier", "enable", "createtime", "modifytime",
            "org", "createorg", "masterid", "material", "useorg", "ctrlstrategy",
            "sourcedata", "bitindex", "srcindex", "disabler", "disabledate", "auditor", "audittime")
            .collect(Collectors.toCollection(HashSet::new));


    /**
     * Written as the business app id of the log entry that saveOperLog adds.
     */
    public static final String BASEDATA_APP_ID = "0efa1992000000ac";

    /**
     * 显示批量修改页面
     *
     * @param view
     * @param pageCache
     * @param entityNumber 当前单据编码
     * @param selectedRows 选中的单据行集合
     */
    public static void showBatchUpdForm(IFormView view, IPageCache pageCache, String entityNumber, ListSelectedRowCollection selectedRows) {
        // 选择记录合法性校验
        if (!selectedRecordChecking(view, pageCache, entityNumber, selectedRows)) {
            // No dialog opens when validation fails; selectedRecordChecking has already shown any
            // message.
            return;
        }
        // These parameters travel with the dialog and are the only source of entity number and ids
        // for every later helper call.
        Map<String, Object> params = prepareFormParams(entityNumber, selectedRows);
        // Reuses the generic dialog form with a localized caption; no close callback is
        // registered.
        view.showForm(getDynamicForm("bd_calbatchupdfield", params, null, ShowType.Modal,
                ResManager.loadKDString("批量修改", "CalInfoBatchUpdFieldHelper_0", "bd-assistant-formplugin", new Object[0])));
    }

    /**
     * 选择记录合法性校验。同时只允许修改当前业务组织的数据
     *
     * @param view
     * @param pageCache
     * @param entityNumber 当前单据编码
     * @param selectedRows 被选中的核算信息
     * @return
     */
    private static boolean selectedRecordChecking(IFormView view, IPageCache pageCache, String entityNumber, ListSelectedRowCollection selectedRows) {
        // The business org id comes from the caller's page cache as text and is parsed as a long
        // below; every selected row must have this org as its main org.
        String bizOrg = pageCache.get("createOrg");
        String appNumber = view.getFormShowParameter().getAppId();
        StringBuilder invalidTipsBuilder = new StringBuilder();
        // Permission is checked once for the whole org, not per row, so its result applies to
        // every row whose org matches.
        boolean checkPermission = true;
        int invalidTipsCount = 0;
        if (selectedRows.isEmpty()) {
            // An empty selection returns false without showing any message.
            return false;
        } else {
            // 修改权限校验
            if (PermissionServiceHelper.checkPermission(
                    RequestContext.get().getCurrUserId(),
                    "DIM_ORG",
                    Long.parseLong(bizOrg),
                    appNumber,
                    entityNumber,
                    "4715a0df000000ac") == 0) {
                // A zero result from checkPermission is treated as no modify right in this org.
                checkPermission = false;
            }

            // Each row gets at most one message: an org mismatch takes priority, and the
            // permission message is added only for rows in the current org. For example, with
            // three rows where one belongs to another org and the user lacks permission, all three
            // rows produce messages and the count reaches 3.
            for (ListSelectedRow selectedRow : selectedRows) {
                if (selectedRow.getMainOrgId() != Long.parseLong(bizOrg)) {
                    invalidTipsBuilder.append(String.format(ResManager.loadKDString("%s：该基础数据的创建组织与当前业务组织不一致，不允许批量修改。", "CalInfoBatchUpdFieldHelper_1", "bd-assistant-formplugin", new Object[0]), selectedRow.getNumber())).append(LINE_BREAK);
                    // Any invalid row blocks the whole batch; the valid rows are not opened on
                    // their own.
                    invalidTipsCount++;
                } else {
                    if (!checkPermission) {
                        invalidTipsBuilder.append(String.format(ResManager.loadKDString("%s：该用户在当前业务组织下没有修改权限。", "CalInfoBatchUpdFieldHelper_2", "bd-assistant-formplugin", new Object[0]), selectedRow.getNumber())).append(LINE_BREAK);
                        invalidTipsCount++;
                    }
                }
            }
        }

        // 消息提示
        if (invalidTipsCount == 1) {
            // A single message is shown as a toast with its trailing line break removed, so one
            // mismatched row gives a one-line tip.
            view.showTipNotification(invalidTipsBuilder.toString().replace(LINE_BREAK, ""));
            return false;
        } else if (invalidTipsCount > 1) {
            // Two or more messages go to the operation-result dialog as a multi-line error list
            // instead of a toast.
            Map<String, Object> params = new HashMap<>(2);
            params.put("errorMsg", invalidTipsBuilder);
            view.showForm(getOperResultForm(KEY_BOS_OPERATIONRESULT, params, null, ShowType.Modal));
            return false;
        }
        return true;
    }

    /**
     * 生成BosForm FormShowParameter
     *
     * @param formId
     * @param params
     * @param closeCallBack
     * @param showType
     * @return
     */
    public static FormShowParameter getOperResultForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        // 要显示的form的参数设置
        FormShowParameter fsp = new FormShowParameter();
        // Shows the form without a title bar; params and callback are applied only when non-null,
        // leaving the parameter's defaults otherwise.
        fsp.getOpenStyle().setShowType(showType);
        fsp.setFormId(formId);
        fsp.setShowTitle(false);
        if (params != null) {
            fsp.setCustomParams(params);
        }
        // 设置回调事件
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        return fsp;
    }

    /**
     * 生成DenymicForm FormShowParameter
     *
     * @param formId
     * @param params
     * @param closeCallBack
     * @param showType
     * @param caption       窗口名称。单据上的弹出的表单需支持统一个form，只是改窗口标题等标识。
     * @return
     */
    public static FormShowParameter getDynamicForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, String caption) {
        // 要显示的form的参数设置
        FormShowParameter fsp = new FormShowParameter();
        // Same setup as getOperResultForm, but it sets a caption instead of hiding the title, so
        // one form id can be reused under different window titles.
        fsp.getOpenStyle().setShowType(showType);
        fsp.setFormId(formId);
        fsp.setCaption(caption);
        if (params != null) {
            fsp.setCustomParams(params);
        }
        // 设置回调事件
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        return fsp;
    }

    private static Map<String, Object> prepareFormParams(String entityNumber, ListSelectedRowCollection selectedRows) {
        // Builds two structures from the selection: an id list in selection order, and an
        // id-to-number map used later for messages and the total count. A primary key that is not
        // a Long fails the cast here.
        List<Long> dataIds = new ArrayList<>(selectedRows.size());
        Map<Long, String> idNumberMap = new HashMap<>(selectedRows.size());

        // 抽象变量
        for (ListSelectedRow row : selectedRows) {
            Long id = (Long) row.getPrimaryKeyValue();
            dataIds.add(id);
            // A duplicated id keeps both list entries but only one map entry, so the total later
            // reported by batchUpdate counts distinct ids.
            idNumberMap.put(id, row.getNumber());
        }

        // form界面参数赋值
        Map<String, Object> params = new HashMap<>(4);
        params.put(KEY_ENTITYNUMBER_PARAM, entityNumber);
        params.put(KEY_DATAIDS_PARAM, dataIds);
        params.put(KEY_ID_NUMBER_MAP, idNumberMap);
        return params;
    }

    /**
     * 设置updatevalueXX字段显示，其它全部隐藏
     *
     * @param view
     */
    public static void setUpdValVisibility(IFormView view) {
        // Resolves the field picked in the dialog against the calling entity's metadata; null
        // means no matching property, and then visibility is left unchanged.
        IDataEntityProperty property = getSuperFormFieldProp(view);
        if (property == null) {
            return;
        }
        // Hides everything first, so switching fields never leaves a previous value control
        // visible.
        hideAllUpdValControl(view);

        // Branches are tested top to bottom and the first matching instanceof wins, so keep
        // MulComboProp ahead of ComboProp; setUpdValOptions and batchUpdate use the same order.
        if (property instanceof MulComboProp) {
            view.setVisible(Boolean.TRUE, KEY_UPDATE_VALUE_MULCOMBO);
        } else if (property instanceof ComboProp) {
            view.setVisible(Boolean.TRUE, KEY_UPDATE_VALUE_COMBO);
        } else if (property instanceof BasedataProp) {
            view.setVisible(Boolean.TRUE, KEY_UPDATE_VALUE_F7);
        } else if (property instanceof BooleanProp) {
            view.setVisible(Boolean.TRUE, KEY_UPDATE_VALUE_CHECKBOX);
        } else if (property instanceof QtyProp) {
            view.setVisible(Boolean.TRUE, KEY_UPDATE_VALUE_QTY);
        } else if (property instanceof TextProp) {
            view.setVisible(Boolean.TRUE, KEY_UPDATE_VALUE_TEXT);
        } else {
            // Unsupported types leave every value control hidden and show a tip.
            view.showTipNotification(ResManager.loadKDString("不支持的字段类型。", "CalInfoBatchUpdFieldHelper_3", "bd-assistant-formplugin", new Object[0]));
        }
    }

    /**
     * 隐藏所有字段
     *
     * @param view
     */
    private static void hideAllUpdValControl(IFormView view) {
        view.setVisible(Boolean.FALSE, KEY_UPDATE_VALUE_F7);
        view.setVisible(Boolean.FALSE, KEY_UPDATE_VALUE_COMBO);
        view.setVisible(Boolean.FALSE, KEY_UPDATE_VALUE_MULCOMBO);
        view.setVisible(Boolean.FALSE, KEY_UPDATE_VALUE_CHECKBOX);
        view.setVisible(Boolean.FALSE, KEY_UPDATE_VALUE_QTY);
        view.setVisible(Boolean.FALSE, KEY_UPDATE_VALUE_TEXT);
    }

    /**
     * 填充updatevalueXX字段选项值
     * 其中updatevaluef7控件filter通过监听器添加，此处只赋值itemclasstypefield
     *
     * @param view
     * @param dataModel
     */
    public static void setUpdValOptions(IFormView view, IDataModel dataModel) {
        IDataEntityProperty superFormFieldProp = getSuperFormFieldProp(view);
        if (superFormFieldProp instanceof MulComboProp) {
            // Clears the prior selection first, since the old value may not exist among the new
            // field's options.
            dataModel.setValue(KEY_UPDATE_VALUE_MULCOMBO, "");
            MulComboProp comboProp = (MulComboProp) superFormFieldProp;
            List<ValueMapItem> srcComboItems = comboProp.getComboItems();
            List<ComboItem> targComboItems = new ArrayList<>(srcComboItems.size());

            ComboEdit targCombo = view.getControl(KEY_UPDATE_VALUE_MULCOMBO);
            ComboItem item = null;
            // Copies each source option's value and name into a control option, keeping the source
            // order.
            for (ValueMapItem srcComboItem : srcComboItems) {
                item = new ComboItem();
                item.setValue(srcComboItem.getValue());
                item.setCaption(srcComboItem.getName());
                targComboItems.add(item);
            }
            targCombo.setComboItems(targComboItems);
        } else if (superFormFieldProp instanceof ComboProp) {
            dataModel.setValue(KEY_UPDATE_VALUE_COMBO, "");
            ComboProp comboProp = (ComboProp) superFormFieldProp;
            List<ValueMapItem> srcComboItems = comboProp.getComboItems();
            List<ComboItem> targComboItems = new ArrayList<>(srcComboItems.size());

            ComboEdit targCombo = view.getControl(KEY_UPDATE_VALUE_COMBO);
            ComboItem item = null;
            for (ValueMapItem srcComboItem : srcComboItems) {
                item = new ComboItem();
                item.setValue(srcComboItem.getValue());
                item.setCaption(srcComboItem.getName());
                targComboItems.add(item);
            }
            targCombo.setComboItems(targComboItems);
        } else if (superFormFieldProp instanceof BasedataProp) {
            dataModel.setValue(KEY_UPDATE_VALUE_F7, "");
            BasedataProp basedataProp = (BasedataProp) superFormFieldProp;
            String baseDataId = basedataProp.getBaseEntityId();
            // The F7 control's list filter is added in updValF7Filter; here only the base entity
            // id of the chosen basedata field is recorded.
            dataModel.setValue(KEY_ITEM_CLASS_TYPE_FIELD, baseDataId);
        } else if (superFormFieldProp instanceof QtyProp) {
            // Quantity fields use their related unit field to pick a default unit from the records
            // being edited.
            Map<String, Object> formShowParams = view.getFormShowParameter().getCustomParams();
            String entityNumber = (String) formShowParams.get(KEY_ENTITYNUMBER_PARAM);
            List<Long> dataIds = (List<Long>) formShowParams.get(KEY_DATAIDS_PARAM);
            QtyProp qtyProp = (QtyProp) superFormFieldProp;
            String measureUnitKey = qtyProp.getRelatedUnit();

            // 设为最小精度单位
            Long minPrecisionSalesUnitId = queryMinPrecisionUnitId(entityNumber, dataIds, measureUnitKey);
            // A result of 0 means no selected record had a unit set.
            dataModel.setValue(MEASUREUNIT, minPrecisionSalesUnitId);
        }
    }

    /**
     * 查询获取最小精度单位
     *
     * @param entityNumber
     * @param dataIds
     * @param measureUnitKey
     * @return
     */
    private static Long queryMinPrecisionUnitId(String entityNumber, List<Long> dataIds, String measureUnitKey) {
        // Loads the selected records from cache, keeps those whose unit field is set, and returns
        // the id of the unit with the smallest integer precision. Example: units with precision 4,
        // 2 and 0 yield the precision-0 unit; when no record has a unit it logs and returns 0.
        try (TraceSpan span = Tracer.create("bd BatchUpdFieldHelper", "queryMinPrecisionUnitId")) {
            Long result = 0L;
            Map<Object, DynamicObject> dataInfoMap = BusinessDataServiceHelper.loadFromCache(dataIds.toArray(), entityNumber);
            List<DynamicObject> unitNotNullList = dataInfoMap.values().stream()
                    .filter(p -> p.getDynamicObject(measureUnitKey) != null)
                    .collect(Collectors.toList());

            Optional<DynamicObject> minPrecisionUnit = unitNotNullList.stream()
                    .map(s -> s.getDynamicObject(measureUnitKey))
                    .min(Comparator.comparingInt(p -> p.getInt("precision")));

            if (minPrecisionUnit.isPresent()) {
                result = minPrecisionUnit.get().getLong("id");
            } else {
                log.info("bd BatchUpdFieldHelper.queryMinPrecisionUnitId: minPrecisionUnit is empty");
            }

            return result;
        }
    }

    /**
     * 设置updatevalueXX属性
     * 当前仅需设置updatevaluef7的显示属性
     *
     * @param view
     * @param dataModel
     */
    public static void setUpdValProp(IFormView view, IDataModel dataModel) {
        // Only basedata fields need a control change: the F7 editor's display property is replaced
        // with that of the chosen field, so the picker shows the same attribute as the source
        // field.
        IDataEntityProperty superFormFieldProp = getSuperFormFieldProp(view);
        if (superFormFieldProp instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) superFormFieldProp;
            // 动态加载控件
            Map<String, Object> prop = new HashMap<>(2);
            Map<String, Object> editor = new HashMap<>(2);
            editor.put("dsp", basedataProp.getDisplayProp());
            prop.put("item", editor);
            view.updateControlMetadata(KEY_UPDATE_VALUE_F7, prop);
        }
    }

    /**
     * Reads the entity number from the dialog's parameters and maps it to the dialog field holding
     * the chosen field key. It then looks that key up in the entity's cached metadata, and may
     * return null when the key is not a property of the entity.
     */
    private static IDataEntityProperty getSuperFormFieldProp(IFormView view) {
        Map<String, Object> formShowParams = view.getFormShowParameter().getCustomParams();
        String entityNumber = (String) formShowParams.get(KEY_ENTITYNUMBER_PARAM);

        String updField = (String) view.getModel().getValue(getUpdFieldNumber(entityNumber));
        MainEntityType superEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return superEntityType.findProperty(updField);
    }

    /**
     * 根据实体编码获取需要批量修改字段标识码。
     *
     * @param entityNumber
     * @return
     */
    private static String getUpdFieldNumber(String entityNumber) {
        // Only bd_materialcalinfo is mapped, to combofield; any other or blank entity number
        // yields an empty string, and surrounding spaces are ignored.
        String result = "";
        switch (StringUtils.trimToEmpty(entityNumber)) {
            case "bd_materialcalinfo":
                result = "combofield";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 核心批量修改逻辑
     *
     * @param view
     * @param dataModel
     */
    public static void batchUpdate(IFormView view, IDataModel dataModel) {

        // Whether business data should also be refreshed; it is unboxed in the two conditions
        // below.
        Boolean updatebizdata = (Boolean) view.getModel().getValue("updatebizdata");
        // 获取参数
        Map<String, Object> formShowParams = view.getFormShowParameter().getCustomParams();
        String entityNumber = (String) formShowParams.get(KEY_ENTITYNUMBER_PARAM);
        List<Long> dataIds = (List<Long>) formShowParams.get(KEY_DATAIDS_PARAM);
        Map<Long, String> idNumberMap = (Map<Long, String>) formShowParams.get(KEY_ID_NUMBER_MAP);

        // 初始化变量
        String updField = (String) dataModel.getValue(getUpdFieldNumber(entityNumber));

        // 获取updval
        Object updVal = "";
        // Reads the value from the control that matches the property type, in the same branch
        // order as setUpdValVisibility; other types leave it as an empty string.
        IDataEntityProperty property = getSuperFormFieldProp(view);
        if (property instanceof MulComboProp) {
            updVal = dataModel.getValue(KEY_UPDATE_VALUE_MULCOMBO);
        } else if (property instanceof ComboProp) {
            updVal = dataModel.getValue(KEY_UPDATE_VALUE_COMBO);
        } else if (property instanceof BasedataProp) {
            Object updValF7 = dataModel.getValue(KEY_UPDATE_VALUE_F7);
            // Basedata values are reduced to their primary key; with nothing selected the value
            // becomes Integer 0, which doUpdate then writes to both the field and its _id column.
            updVal = (updValF7 instanceof DynamicObject) ? ((DynamicObject) updValF7).getPkValue() : Integer.valueOf(0);
        } else if (property instanceof BooleanProp) {
            updVal = dataModel.getValue(KEY_UPDATE_VALUE_CHECKBOX);
        } else if (property instanceof QtyProp) {
            updVal = dataModel.getValue(KEY_UPDATE_VALUE_QTY);
        } else if (property instanceof TextProp) {
            updVal = dataModel.getValue(KEY_UPDATE_VALUE_TEXT);
        }

        // 批量修改资格初步校验
        if (!updFieldChecking(view, entityNumber, updField)) {
            return;
        }

        StringBuilder errMsgBuilder = new StringBuilder();
        //网络锁校验,过滤已经上锁的记录
        try (TraceSpan span = Tracer.create("BatchUpdFieldHelper", "networkMutexChecking")) {
            // Removes locked ids from dataIds in place, so the load below never sees records being
            // edited elsewhere; their messages go into errMsgBuilder.
            StringBuilder checkingResult = networkMutexChecking(view, entityNumber, dataIds);
            errMsgBuilder.append(checkingResult);
        }

        //查询出所有的记录
        DynamicObject[] updEntityArr = new DynamicObject[0];
        // If every id was removed, the load is skipped and an empty array flows through the
        // remaining steps.
        if (!dataIds.isEmpty()) {
            try (TraceSpan span = Tracer.create("BatchUpdFieldHelper", "BusinessDataServiceHelper.load")) {
                // The loaded objects are the ones later edited and saved, so this array is the
                // single working set for validation, logging and the update.
                updEntityArr = BusinessDataServiceHelper.load(dataIds.toArray(), EntityMetadataCache.getDataEntityType(entityNumber));
            }
        }

        if (updEntityArr != null && updEntityArr.length > 0) {
            // 核算信息-物料且需更新业务数据时，过滤存在已生成凭证单据的记录
            if (CalMServiceUtils.refreshCalInventoryCategory() && "bd_materialcalinfo".equals(entityNumber) && updatebizdata) {
                try (TraceSpan span = Tracer.create("MaterialCalUpdateHelper", "MaterialCalUpdateHelper")) {
                    MaterialCalUpdateHelper helper = new MaterialCalUpdateHelper();
                    Map<Set<Long>, Set<Long>> validateResult = helper.validate(updEntityArr);
                    // Each entry of the validation result is applied in turn, and each pass
                    // narrows the array left by the previous one.
                    for (Map.Entry<Set<Long>, Set<Long>> validateResultEntry : validateResult.entrySet()) {
                        //基础数据数据过滤
                        updEntityArr = validate(updEntityArr, validateResultEntry.getKey(), validateResultEntry.getValue(), errMsgBuilder);
                    }
                }
            } else {
                // 有期初数据或当期已发生业务的物料不能进行批量修改
                try (TraceSpan span = Tracer.create("BatchUpdFieldHelper", "CalBalanceValidator")) {
                    //基础数据数据过滤
                    updEntityArr = validate(updEntityArr, errMsgBuilder);
                }
            }
        }

        //获取每条修改前的数据
        List<Map<String, Object>> beforeUpdateBillInfos = getBeforeUpdateBillInfos(updEntityArr, updField);
        //批量更新字段
        OperationResult updResult = new OperationResult();
        // Old values were captured just above because doUpdate writes into these same objects;
        // swapping the two steps would log the new value as the old one. An exception from the
        // save is caught, logged and turned into an error line, and updResult then stays the empty
        // result created above.
        try (TraceSpan span = Tracer.create("BatchUpdFieldHelper", "doUpdate")) {
            // Logs the number of ids left after lock filtering, not the number that survived
            // validation.
            log.info("BatchUpdFieldHelper.batchUpdate,record num: " + dataIds.size());
            updResult = doUpdate(entityNumber, updEntityArr, updField, updVal);
            if (!updResult.isSuccess()) {
                errMsgBuilder.append(getOperateErrMsg(updResult));
            }
        } catch (Exception e) {
            log.error("BatchUpdFieldHelper.batchUpdate exception", e);
            errMsgBuilder.append(ResManager.loadKDString("修改失败：", "CalInfoBatchUpdFieldHelper_4", "bd-assistant-formplugin", new Object[0]))
                    .append(e.getLocalizedMessage()).append(LINE_BREAK);
        }

        //生成批量修改结果描述信息
        int totalRecordsCount = idNumberMap.size();
        // Success ids are deduplicated before counting, while the total is the size of the
        // original id map, so filtered and failed records both count as failures. Example: 10
        // selected, 2 locked, 1 blocked and 7 saved gives 10 total, 7 successes and 3 failures.
        List<Object> successPkIdList = updResult.getSuccessPkIds();
        Set<Object> successPkIdSet = new HashSet<>(successPkIdList.size());
        for (Object successPkId : successPkIdList) {
            successPkIdSet.add(successPkId);
        }
        int successRecordsCount = successPkIdSet.size();
        // This also refreshes the parent and closes the dialog; the steps below still run
        // afterwards.
        String batchUpdResult = batchUpdResultTips(view, errMsgBuilder, totalRecordsCount, successRecordsCount);

        if (CalMServiceUtils.refreshCalInventoryCategory() && "bd_materialcalinfo".equals(entityNumber) && updatebizdata) {
            // 对修改成功的核算信息刷新核算数据
            Set<Long> materialCalInfoIdSet = new HashSet<>(successPkIdList.size());
            for (Object successPkId : successPkIdList) {
                materialCalInfoIdSet.add((Long) successPkId);
            }
            CalMServiceHelper.materialCategoryChangedRefreshCalData(materialCalInfoIdSet);
        }

        //保存批量修改操作日志
        try (TraceSpan span = Tracer.create("BatchUpdFieldHelper", "saveOperLog")) {
            // Runs after the outcome text is built, so the log entry carries the same summary the
            // user saw plus each record's old value.
            saveOperLog(entityNumber, batchUpdResult, beforeUpdateBillInfos, updField, updVal);
        }
    }

    /**
     * Balance filter: gathers master ids only from records with status C, split by control
     * strategy, and asks CalBalanceValidator which of them have a non-zero balance. It then
     * removes matching records, appending one message per material number.
     */
    private static DynamicObject[] validate(DynamicObject[] updEntityArr, StringBuilder errMsgBuilder) {

        Set<Long> pubMaterialIds = new HashSet<>(16);
        // key组织id,value物料id
        Map<Long, Set<Long>> privateOrg2MaterialIds = new HashMap<>(16);

        List<DynamicObject> allInfos = new ArrayList<>(16);
        for (DynamicObject info : updEntityArr) {
            allInfos.add(info);
            String status = info.getString("status");
            //只处理已审核的,从控制策略过滤
            if (!"C".equals(status)) {
                continue;
            }

            String ctrlstrategy = info.getString("ctrlstrategy");
            // With strategy 7 ids are grouped by creating org; with 5 they go into one set without
            // an org.
            Long masterid = info.getLong("masterid_id");
            Long createorgid = info.getLong("createorg_id");
            if ("7".equals(ctrlstrategy)) {
                Set<Long> materialids = privateOrg2MaterialIds.computeIfAbsent(createorgid, k -> new HashSet<>(4));
                materialids.add(masterid);
            } else if ("5".equals(ctrlstrategy)) {
                pubMaterialIds.add(masterid);
            }
        }

        // 是否有期初数据
        Set<Object> materialIdOrgIds = CalBalanceValidator.getNotZeroBalMaterial(pubMaterialIds, privateOrg2MaterialIds);

        //基础数据检查
        String errmsg = ResManager.loadKDString("%1$s：物料有期初数据或者当期已发生业务，不允许修改。", "CalInfoBatchUpdFieldHelper_10", "bd-assistant-formplugin", new Object[0]);
        // 过滤
        Iterator<DynamicObject> iterator = allInfos.iterator();
        // Every loaded record is checked here, not only those with status C, and a record is
        // removed when its key is in the returned set. Private keys are built as org id, "#" and
        // master id, so org 100 and material 200 give "100#200"; public keys are the bare master
        // id.
        while (iterator.hasNext()) {
            DynamicObject info = iterator.next();
            String ctrlstrategy = info.getString("ctrlstrategy");
            Long masterid = info.getLong("masterid_id");
            DynamicObject material = info.getDynamicObject("masterid");
            // The master reference must be loaded, since its number is read for the message on
            // every record.
            String matNum = material.getString("number");
            Long createorgid = info.getLong("createorg_id");
            if ("7".equals(ctrlstrategy) && materialIdOrgIds.contains(createorgid + "#" + masterid)) {
                errMsgBuilder.append(String.format(errmsg, matNum)).append(LINE_BREAK);
                iterator.remove();
                // continue only skips the else branch; the iterator has already removed this
                // record.
                continue;
            } else if ("5".equals(ctrlstrategy) && materialIdOrgIds.contains(masterid)) {
                errMsgBuilder.append(String.format(errmsg, matNum)).append(LINE_BREAK);
                iterator.remove();
            }
        }
        // Returns a new array of the records that passed, in their original order.
        return allInfos.toArray(new DynamicObject[0]);
    }

    /**
     * @param updEntityArr  当前过滤的单据
     * @param needRefSet    所有需要参与计算的单据，有期初金额的所有单据
     * @param hasVoucherSet 已生成凭证的单据
     * @param errMsgBuilder
     * @return
     */
    private static DynamicObject[] validate(DynamicObject[] updEntityArr, Set<Long> needRefSet, Set<Long> hasVoucherSet, StringBuilder errMsgBuilder) {

        // 存在已生成凭证单据的核算信息不允许修改
        List<DynamicObject> allInfos = new ArrayList<>(16);
        // Copies the array into a list so rejected records can be removed through the iterator.
        for (DynamicObject info : updEntityArr) {
            allInfos.add(info);
        }

        String errmsg = ResManager.loadKDString("%1$s：物料存在已生成凭证的单据，不允许修改。", "CalInfoBatchUpdFieldHelper_11", "bd-assistant-formplugin", new Object[0]);
        // 过滤
        Iterator<DynamicObject> iterator = allInfos.iterator();
        while (iterator.hasNext()) {
            DynamicObject info = iterator.next();
            String ctrlstrategy = info.getString("ctrlstrategy");
            DynamicObject material = info.getDynamicObject("masterid");
            String matNum = material.getString("number");
            Long infoId = info.getLong("id");
            // Matches on the record's own id, not its material. Strategies 7 and 5 get the same
            // message and removal, and a record with any other strategy is kept even when its id
            // is listed.
            if ("7".equals(ctrlstrategy) && hasVoucherSet.contains(infoId)) {
                errMsgBuilder.append(String.format(errmsg, matNum)).append(LINE_BREAK);
                iterator.remove();
                continue;
            } else if ("5".equals(ctrlstrategy) && hasVoucherSet.contains(infoId)) {
                errMsgBuilder.append(String.format(errmsg, matNum)).append(LINE_BREAK);
                iterator.remove();
            }
        }
        // The result keeps the surviving records in input order and is fed into the next pass in
        // batchUpdate.
        return allInfos.toArray(new DynamicObject[0]);
    }

    /**
     * 批量修改资格检查
     *
     * @return
     */
    private static boolean updFieldChecking(IFormView view, String entityNumber, String updField) {
        //批改字段检查
        if (StringUtils.isBlank(updField)) {
            // A blank choice stops the batch before any record is read.
            view.showTipNotification(ResManager.loadKDString("请选择批改字段", "CalInfoBatchUpdFieldHelper_5", "bd-assistant-formplugin", new Object[0]));
            return false;
        }
        //字段类型检查
        boolean isValidFieldType = false;
        // Accepted types are those handled in batchUpdate plus AssistantProp; a null from
        // getSuperFormFieldProp fails every instanceof and is reported as unsupported.
        IDataEntityProperty property = getSuperFormFieldProp(view);
        if (property instanceof MulComboProp) {
            isValidFieldType = true;
        } else if (property instanceof ComboProp) {
            isValidFieldType = true;
        } else if (property instanceof AssistantProp) {
            isValidFieldType = true;
        } else if (property instanceof BasedataProp) {
            isValidFieldType = true;
        } else if (property instanceof BooleanProp) {
            isValidFieldType = true;
        } else if (property instanceof QtyProp) {
            isValidFieldType = true;
        } else if (property instanceof TextProp) {
            isValidFieldType = true;
        }
        if (!isValidFieldType) {
            view.showTipNotification(ResManager.loadKDString("不支持的字段类型。", "CalInfoBatchUpdFieldHelper_3", "bd-assistant-formplugin", new Object[0]));
            return false;
        }

        // The forbidden list is checked last, by field key, so a supported type can still be
        // rejected here.
        if (MATERIAL_FORBIDDEN_UPD_FIELDS.contains(updField)) {
            view.showTipNotification(ResManager.loadKDString("非出厂预置的标准产品字段，不允许批量修改。", "CalInfoBatchUpdFieldHelper_6", "bd-assistant-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    private static List<Map<String, Object>> getBeforeUpdateBillInfos(DynamicObject[] beforeUpdateDataArr, String updField) {
        // Returns one map per record with its id, number and current value of the edited field; a
        // null or empty array gives an empty list.
        List<Map<String, Object>> result = new LinkedList<>();
        if (beforeUpdateDataArr == null || beforeUpdateDataArr.length == 0) {
            return result;
        }

        Map<String, Object> billInfoMap = null;
        for (DynamicObject beforeUpdateData : beforeUpdateDataArr) {
            billInfoMap = new HashMap<>(16);
            billInfoMap.put("billId", beforeUpdateData.getPkValue());
            billInfoMap.put("billNo", beforeUpdateData.get("number"));

            Object beforeUpdateVal = beforeUpdateData.get(updField);
            // Reference values are reduced to their primary key, so the log stores ids rather than
            // whole objects; null becomes an empty string.
            if (beforeUpdateVal instanceof DynamicObject) {
                beforeUpdateVal = beforeUpdateData.getDynamicObject(updField).getPkValue();
            }
            beforeUpdateVal = (beforeUpdateVal == null) ? "" : beforeUpdateVal;
            billInfoMap.put("beforeUpdateVal", beforeUpdateVal);
            result.add(billInfoMap);
        }
        return result;
    }

    private static void saveOperLog(String entityNumber, String batchUpdResult, List<Map<String, Object>> beforeUpdateBillInfos, String updField, Object updVal) {
        // The tag map is serialized to JSON as the log's modify content and holds the field, the
        // new value, the outcome and every old value.
        Map<String, Object> modifyContentTag = new HashMap<>(16);
        modifyContentTag.put("entity", entityNumber);
        modifyContentTag.put("operateResult", batchUpdResult);
        modifyContentTag.put("updateField", updField);
        modifyContentTag.put("updateVal", updVal);
        modifyContentTag.put("beforeUpdateBillInfoSize", beforeUpdateBillInfos.size());
        modifyContentTag.put("beforeUpdateBillInfos", beforeUpdateBillInfos);
        AppLogInfo logInfo = new AppLogInfo();

        logInfo.setBizAppID(BASEDATA_APP_ID);
        logInfo.setBizObjID(entityNumber);
        logInfo.setOpName(ResManager.loadKDString("批量修改", "CalInfoBatchUpdFieldHelper_0", "bd-assistant-formplugin", new Object[0]));
        String opDesc = batchUpdResult;
        // The description keeps only the first 250 characters, so a 400-character outcome is cut
        // to 250 while the full text stays in the JSON tag.
        if (opDesc.length() >= 250) {
            opDesc = opDesc.substring(0, 250);
        }
        logInfo.setOpDescription(opDesc);
        try {
            // If serialization fails, the tag holds an error text instead and the log is still
            // written.
            logInfo.setModifyContentTag(JSONUtils.toString(modifyContentTag));
        } catch (IOException e) {
            logInfo.setModifyContentTag("BatchUpdFieldHelper saveOperLog,call JSONUtils.toString err:" + e.getMessage());
            log.error("BatchUpdFieldHelper saveOperLog,call JSONUtils.toString err:", e);
        }
        ILogService logSrv = ServiceFactory.getService(ILogService.class);
        logSrv.addLog(logInfo);
    }

    /**
     * 校验是否正在编辑中
     *
     * @param view
     * @param entityNumber
     * @param dataIds
     * @return
     */
    private static StringBuilder networkMutexChecking(IFormView view, String entityNumber, List<Long> dataIds) {
        // Uses the id-to-number map from the dialog's parameters to name locked records in
        // messages.
        StringBuilder checkingResult = new StringBuilder();

        Map<String, Object> formShowParams = view.getFormShowParameter().getCustomParams();
        Map<Long, String> idNumberMap = (Map<Long, String>) formShowParams.get(KEY_ID_NUMBER_MAP);

        // The mutex handle only reads lock info and is closed by try-with-resources; an
        // IOException is logged, and any messages already collected are still returned.
        try (DataMutex dataMutex = DataMutex.create()) {
            Iterator<Long> iterator = dataIds.iterator();
            while (iterator.hasNext()) {
                Long dataId = iterator.next();

                // Lock info is looked up per id in the entity's modify mutex group; a non-null
                // result means another session holds the lock.
                Map<String, String> info = dataMutex.getLockInfo(String.valueOf(dataId),
                        MutexHelper.getMutexGroupId(entityNumber, "modify"), entityNumber);
                // 有网络锁信息，则代表正在被编辑中
                if (info != null) {
                    checkingResult
                            .append(String.format(ResManager.loadKDString("%s：该基础数据正在编辑中，请稍后再试或联系系统管理员。",
                                    "CalInfoBatchUpdFieldHelper_7", "bd-assistant-formplugin", new Object[0]),
                                    idNumberMap.get(dataId))).append(LINE_BREAK);
                    // Removing through the iterator changes the caller's list, and that is how
                    // batchUpdate learns which ids to skip.
                    iterator.remove();
                }
            }
        } catch (IOException e) {
            log.error("BatchUpdFieldHelper-networkMutexChecking exception", e);
        }
        return checkingResult;
    }

    /**
     * 批改字段
     *
     * @param entityNumber
     * @param updEntityArr
     * @param updField
     * @param updVal
     * @return
     */
    private static OperationResult doUpdate(String entityNumber, DynamicObject[] updEntityArr, String updField, Object updVal) {
        // Every record in one batch gets the same modifier and the same timestamp.
        Long curUserId = RequestContext.get().getCurrUserId();
        Date modifytime = new Date();
        OperationResult updResult = new OperationResult();
        // Nothing is saved for an empty array; the fresh OperationResult is returned unchanged.
        if (updEntityArr == null || updEntityArr.length == 0) {
            return updResult;
        }

        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entityNumber).findProperty(updField);

        //批量修改，记录id和修改后的view
        for (DynamicObject updateEntity : updEntityArr) {
            // The same value object is written to every record.
            updateEntity.set(updField, updVal);
            // 对于基础资料字段需要赋值主键上
            if (prop instanceof BasedataProp) {
                // Basedata fields also get the value on their _id column, so the saved reference
                // key matches.
                updateEntity.set(updField + "_id", updVal);
            }
            updateEntity.set(KEY_MODIFIER, curUserId);
            updateEntity.set(KEY_MODIFY_TIME, modifytime);
        }
        // 调用save保存修改
        updResult = OperationServiceHelper.executeOperate("save", entityNumber, updEntityArr, OperateOption.create());
        // The save runs as one operation over the whole array with default options; a failure is
        // logged with its detailed messages.
        log.info("BatchUpdFieldHelper doUpdate: " + updEntityArr.length + " record, result: " + updResult.isSuccess());
        if (!updResult.isSuccess()) {
            log.error("BatchUpdFieldHelper doUpdate failed: " + getOperateErrMsg(updResult));
        }
        return updResult;
    }

    private static String batchUpdResultTips(IFormView view, StringBuilder errMsg, int totalRecordsCount, int successRecordsCount) {
        // Messages are shown on the parent because this view closes at the end of the method.
        IFormView parentView = view.getParentView();

        StringBuilder result = new StringBuilder();
        // 有错误，弹出提示框
        if (StringUtils.isBlank(errMsg)) {
            // An empty error buffer counts as full success and reports the total as modified; any
            // error text switches to the result dialog with total, success and failure counts.
            String tip = String.format(ResManager.loadKDString("操作成功，共修改%s张单据，已在更新存货核算相关存货类别，请留意系统消息。",
                    "CalInfoBatchUpdFieldHelper_8", "bd-assistant-formplugin", new Object[0]), totalRecordsCount);
            parentView.showSuccessNotification(tip);
            result.append(tip);
        } else {
            Map<String, Object> params = new HashMap<>(2);
            String title = String.format(ResManager.loadKDString("共%1$s张单据；修改成功%2$s张，已在更新存货核算相关存货类别，请留意系统消息；失败%3$s张。",
                    "CalInfoBatchUpdFieldHelper_9", "bd-assistant-formplugin", new Object[0]), totalRecordsCount, successRecordsCount,
                    totalRecordsCount - successRecordsCount);
            params.put("title", title);
            params.put("errorMsg", errMsg);
            parentView.showForm(getOperResultForm(KEY_BOS_OPERATIONRESULT, params, null, ShowType.Modal));
            // The returned text joins the title and all error lines, and saveOperLog stores it as
            // the log outcome.
            result.append(title).append(errMsg);
        }

        // 刷新父页面数据
        view.sendFormAction(parentView);
        // The parent is sent its refresh action before this dialog closes.
        view.close();
        return result.toString();
    }

    /**
     * 动态设置filter
     *
     * @param f7Event
     * @param view
     */
    public static void updValF7Filter(BeforeF7SelectEvent f7Event, IFormView view) {

        // 获取业务组织id
        IFormView parentView = view.getParentView();
        // The business org comes from the parent's page cache; it stays 0 when there is no parent,
        // no cache or a blank value.
        IPageCache pageCache = parentView == null ? null : parentView.getService(IPageCache.class);
        Long bizOrg = 0L;
        String bizOrgStr = "";
        if (pageCache != null) {
            bizOrgStr = pageCache.get("createOrg");
        }
        if (StringUtils.isNotBlank(bizOrgStr)) {
            bizOrg = Long.valueOf(bizOrgStr);
        }
        // 启用
        QFilter filter = new QFilter("enable", "=", "1");
        // The enabled filter is added for every field type, before the property lookup can return
        // early.
        ListShowParameter param = (ListShowParameter) f7Event.getFormShowParameter();
        param.getListFilterParameter().getQFilters().add(filter);

        IDataEntityProperty dataEntityProperty = getSuperFormFieldProp(view);
        if (dataEntityProperty == null) {
            return;
        }
        if (dataEntityProperty instanceof OrgProp) {
            OrgProp orgProp = (OrgProp) dataEntityProperty;
            String orgFunc = orgProp.getOrgFunc();
            // Org fields pass their org function to the list through a custom parameter rather
            // than a filter.
            param.setCustomParam(KEY_ORG_FUNC_ID, orgFunc);
        }
        if (dataEntityProperty instanceof AssistantProp) {
            AssistantProp assistantProp = (AssistantProp) dataEntityProperty;
            // The assistant type id is parsed as a long. It becomes the group filter and, together
            // with the business org, is used to build the org filter through
            // AssistantDataServiceHelper.
            Long groupId = Long.parseLong(assistantProp.getAsstTypeId());
            QFilter groupFilter = new QFilter("group", "=", groupId);
            QFilter orgFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, bizOrg);
            param.getListFilterParameter().getQFilters().add(groupFilter);
            param.getListFilterParameter().getQFilters().add(orgFilter);
        }
    }

    /**
     * 获取操作错误信息，包括ErrorInfo 和ValidateInfo
     *
     * @param updResult
     * @return
     */
    private static String getOperateErrMsg(OperationResult updResult) {
        StringBuilder errMsgBuilder = new StringBuilder();
        // Uses the detailed error and validation entries when present, one per line; otherwise
        // falls back to the result's overall message.
        List<IOperateInfo> allErrorOrValidateInfo = updResult.getAllErrorOrValidateInfo();
        if (allErrorOrValidateInfo.isEmpty()) {
            errMsgBuilder.append(updResult.getMessage()).append(LINE_BREAK);
        } else {
            for (IOperateInfo operInfo : allErrorOrValidateInfo) {
                errMsgBuilder.append(operInfo.getMessage()).append(LINE_BREAK);
            }
        }
        return errMsgBuilder.toString();
    }

}

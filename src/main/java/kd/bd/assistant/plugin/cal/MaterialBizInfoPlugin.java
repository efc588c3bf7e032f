/*
 * Form plugin for a material business-info bill that mostly acts when the show parameter carries
 * openFromMaterial as Boolean true. In that mode, loadCustomControlMetas overrides several panels,
 * afterCreateNewData fills material, organisations, control strategy and units from custom params,
 * and beforeBindData locks showcreateorg and may disable every field. On save and submit,
 * beforeDoOperation copies createorg into useorg, and the page cache key "createOrg" and the
 * operation options carry its id. In any mode, a successful audit may set a message about
 * inventory-category refresh, and showcreateorg mirrors createorg after load.
 */
package kd.bd.assistant.plugin.cal;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.cal.CalMServiceUtils;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

public class MaterialBizInfoPlugin extends AbstractBasePlugIn {
  /**
   * Read with an instanceof Boolean check everywhere, so a missing or non-Boolean value counts the
   * same as false.
   */
  public static final String OPENFROMMATERIAL = "openFromMaterial";
  public static final String PROP_SHOWCREATEORG = "showcreateorg";
  public static final String CURSELTABKEY = "curseltabkey";
  public static final String ISALLENABLE = "isAllEnable";
  public static final String STATUS_A = "A";
  public static final String STATUS_B = "B";
  public static final String STATUS_C = "C";

  @Override
  public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    super.loadCustomControlMetas(e);
    FormShowParameter lsp = (FormShowParameter) e.getSource();

    // Without a show parameter the showcreateorg field is hidden and no overrides are added.
    if (lsp == null) {
      getView().setVisible(Boolean.FALSE, PROP_SHOWCREATEORG);
      return;
    }

    if (lsp.getCustomParam(OPENFROMMATERIAL) instanceof Boolean) {
      boolean openFromMaterial = (boolean) lsp.getCustomParam(OPENFROMMATERIAL);
      if (openFromMaterial) {
        // Each named control gets an override map with "vi" set to 0; conentpanel instead gets
        // "bc" set to white. The result is added to the event items.
        List<Map<String, Object>> items =
            setitems(0, "fs_materialinfo", "materialinfo", "titleapanel", "createorg");

        Map<String, Object> item = new HashMap<>();
        item.put("id", "conentpanel");
        item.put("bc", "#FFFFFF");
        items.add(item);

        e.getItems().addAll(items);
        return;
      }
    }
  }

  /**
   * Returns a new list with one two-entry map per control name, in argument order; no names gives
   * an empty list. The list is mutable so the caller can append more maps.
   */
  private List<Map<String, Object>> setitems(int i, String... ctrs) {
    List<Map<String, Object>> items = new ArrayList<>(ctrs.length);
    Map<String, Object> item = null;

    for (String ctr : ctrs) {
      item = new HashMap<>(2);
      item.put("id", ctr);
      item.put("vi", 0);

      items.add(item);
    }

    return items;
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);

    BillShowParameter lsp = (BillShowParameter) getView().getFormShowParameter();
    if (lsp == null) {
      return;
    }

    if (lsp.getCustomParam(OPENFROMMATERIAL) instanceof Boolean) {
      boolean openFromMaterial = (boolean) lsp.getCustomParam(OPENFROMMATERIAL);
      if (!openFromMaterial) {
        return;
      }

      // Reached only when openFromMaterial is Boolean true.
      setInitializeData(lsp);
    }
  }

  /**
   * Requires the "useorg" custom param to be non-null, since it is turned into a string for the
   * page cache and the strategy lookup; "materialid" is optional.
   */
  protected void setInitializeData(BillShowParameter lsp) {
    Object materialId = lsp.getCustomParam("materialid");
    if (materialId != null) {
      this.getModel().setValue("masterid",materialId);
    }

    Object useOrgId = lsp.getCustomParam("useorg");
    String formId = lsp.getFormId();
    this.getPageCache().put("createOrg",useOrgId.toString());
    // Inside beginInit/endInit, useorg, createorg and showcreateorg all receive the same
    // organisation id.
    this.getModel().beginInit();
    this.getModel().setValue("useorg",useOrgId);
    this.getModel().setValue("createorg",useOrgId);
    this.getModel().setValue(PROP_SHOWCREATEORG, useOrgId);

    // The control strategy depends on both the form id and the use organisation.
    String bdCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy(formId, useOrgId.toString());
    this.getModel().setValue("ctrlstrategy",bdCtrlStrgy);
    Object baseUnitId = lsp.getCustomParam("baseunit");
    // The base unit becomes the purchase unit only on the purchase-info form and the sales unit
    // only on the sales-info form; other forms ignore it.
    if ("bd_materialpurchaseinfo".equals(formId) && baseUnitId != null) {
      this.getModel().setValue("purchaseunit",baseUnitId);
    }

    if ("bd_materialsalinfo".equals(formId) && baseUnitId != null) {
      this.getModel().setValue("salesunit",baseUnitId);
    }

    // Creator and create time are cleared only for a new bill (no pk id) opened with isAllEnable
    // true.
    if (lsp.getPkId() == null && (lsp.getCustomParam(ISALLENABLE) instanceof Boolean)) {
      boolean isallenable =(boolean) lsp.getCustomParam(ISALLENABLE);
      if (isallenable) {
        this.getModel().setValue("creator",null);
        this.getModel().setValue("createtime",null);
      }
    }
    this.getModel().endInit();


  }


  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    OperationResult operationResult = args.getOperationResult();
    // Proceeds only for a successful audit when CalMServiceUtils.refreshCalInventoryCategory()
    // returns true.
    if (!"audit".equals(args.getOperateKey()) || !operationResult.isSuccess()
        || !CalMServiceUtils.refreshCalInventoryCategory()) {
      return;
    }

    OperateOption option = ((FormOperate) args.getSource()).getOption();
    if (option.containsVariable("refresh_inventory_category")
        && StringUtils.isNotEmpty(option.getVariableValue("refresh_inventory_category"))) {

      List<Object> successPkIds = operationResult.getSuccessPkIds();
      String variableValue = option.getVariableValue("refresh_inventory_category");
      // The option holds a JSON array of ids. For example, "[\"1001\",\"1002\"]" with successful
      // pk ids [1001] matches on 1001 by string comparison and sets the refresh notice. The break
      // leaves only the inner loop, so each further match sets the same text again.
      Set<String> refreshIds = (Set<String>) JSON.parseObject(variableValue, Set.class);
      for (String idStr : refreshIds) {
        for (Object idObj : successPkIds) {
          if (idObj.toString().equals(idStr)) {
            String message = ResManager.loadKDString("审核成功会自动更新存货核算相关单据和余额的存货类别，请留意系统消息。", "MaterialBizInfoPlugin_0", "bd-assistant-formplugin");
            operationResult.setMessage(message);
            break;
          }
        }
      }
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    BillShowParameter lsp = (BillShowParameter) getView().getFormShowParameter();
    if (lsp == null) {

      return;
    }

    if (lsp.getCustomParam(OPENFROMMATERIAL) instanceof Boolean) {
      boolean openFromMaterial = (boolean) lsp.getCustomParam(OPENFROMMATERIAL);
      if (!openFromMaterial) {
        return;
      }

      FormOperate oper = (FormOperate) args.getSource();
      // Only save and submit copy the create organisation; other operations pass untouched.
      if ("save".equals(oper.getOperateKey())
          || "submit".equals(oper.getOperateKey())) {

        DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
        // With no create organisation set, nothing is copied and no useOrgID variable reaches the
        // operation.
        if (createorg != null) {
          this.getPageCache().put("createOrg",createorg.getPkValue().toString());
          // Both the useorg object and its raw useorg_id are set, and the id is cached under
          // "createOrg" and passed to the operation as useOrgID.
          this.getModel().setValue("useorg", createorg);//填充使用组织
          this.getModel().setValue("useorg_id", createorg.getPkValue());
          String useOrgID = createorg.getPkValue().toString();
          this.getPageCache().put("createOrg",useOrgID);
          oper.getOption().setVariableValue("useOrgID", useOrgID);
        }
      }
    }

    // Runs regardless of openFromMaterial: when opened from a conversion result, createorg is
    // copied to useorg and its id is sent as the operation variable and into the parent page's
    // cache.
    if ("botp_convertresult".equals(lsp.getParentFormId())) {
      FormOperate oper = (FormOperate) args.getSource();
      DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
      this.getModel().setValue("useorg",createorg);
      oper.getOption().setVariableValue("createOrg", createorg.getPkValue().toString());
      IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
      // The parent view can be absent, in which case only this form's model and operation option
      // are updated.
      if(null != parentView) {
        IPageCache pageCache = parentView.getService(IPageCache.class);
		pageCache.put("createOrg",createorg.getPkValue().toString());
      }
    }
  }

  @Override
  public void afterLoadData(EventObject e) {
    super.afterLoadData(e);
    Object createorg = getModel().getValue("createorg");
    // showcreateorg is refreshed from createorg after every load, inside init mode.
    this.getModel().beginInit();
    this.getModel().setValue(PROP_SHOWCREATEORG, createorg);
    this.getModel().endInit();
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    BillShowParameter lsp = (BillShowParameter) getView().getFormShowParameter();

    if (lsp == null) {
      getView().setVisible(Boolean.FALSE, PROP_SHOWCREATEORG);
      return;
    }

    if (lsp.getCustomParam(OPENFROMMATERIAL) instanceof Boolean) {
      boolean openFromMaterial = (boolean) lsp.getCustomParam(OPENFROMMATERIAL);
      if (openFromMaterial) {
        getView().setEnable(Boolean.FALSE, PROP_SHOWCREATEORG);
        setAllCtrEnable(lsp);

        return;
      }
    }

    // Forms not opened from material hide showcreateorg instead of disabling it.
    getView().setVisible(Boolean.FALSE, PROP_SHOWCREATEORG);
  }

  private void setAllCtrEnable(BillShowParameter lsp) {
    // Only an isAllEnable of Boolean true acts; it then disables every property of the entity
    // type, because setEnable receives the negation, false.
    if (lsp.getCustomParam(ISALLENABLE) instanceof Boolean) {
      boolean isallenable = (boolean)lsp.getCustomParam(ISALLENABLE);
      if (!isallenable) {
        return;
      }

      List<String> propertys = new ArrayList<>();
      for (IDataEntityProperty property : this.getModel().getDataEntityType().getProperties()) {
        propertys.add(property.getName());
      }

      getView().setEnable(!isallenable,propertys.toArray(new String[]{}));
    }
  }
}

/*
 * Fills the name field of a BOM version adjustment bill with a version code taken from a version
 * rule. Opening the rule lookup requires creation org and material first, and beforeF7Select
 * cancels the lookup without them. After a rule is picked, afterF7Select loads the rule's entries,
 * sorts them by seq and writes the first version not yet referenced for that org and material. The
 * buildversion operation gets a version through BOMVersionUtil.getAutoVersion instead. Key fields
 * and the build button are editable only on new bills and are locked after a successful save, and
 * copying a bill clears its ECN number.
 */
package kd.bd.assistant.plugin.bom;

import java.util.Comparator;
import java.util.EventObject;

import kd.bd.assistant.plugin.util.BOMVersionUtil;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * BOM版本调整
 * 	1. 版本调整单按版本规则自动生成版本号。
 *
 */
public class BOMVersionEditPlugin extends AbstractListPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

	private static final String KEY_MATER = "material";
	private static final String KEY_RULE = "bomversionrule";
	private static final String KEY_RULEENTRY = "entryentity";
	private static final String KEY_VERSION = "version";
	
	/**
	 * Entity id used to reload the chosen rule together with its entry rows.
	 */
	private static final String KEY_BD_BOMVERSIONRULE = "bd_bomversionrule";
	/**
	 * Operation key of the build-version action, handled in afterDoOperation.
	 */
	private static final String KEY_BUILDVERSION = "buildversion";
	
    private static final String KEY_ECNBILLNO ="ecnbillno" ;//ECN单
	
	/**
	 * Only the rule field is guarded, because versions are checked per org and material, so
	 * opening its lookup without both shows an error and cancels.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

        String key = e.getProperty().getName();
        if(StringUtils.equals(key, KEY_RULE)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
            DynamicObject mater = (DynamicObject) this.getModel().getValue(KEY_MATER);

            if (org == null || mater == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先填写创建组织和物料。", "BOMVersionEditPlugin_0", "bd-assistant-formplugin"));
                e.setCancel(true);
            }
        }
	}

	/**
	 * Registers this plugin as both the before and after F7 listener on the rule field, and
	 * without this neither F7 handler runs.
	 */
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit rule=this.getView().getControl(KEY_RULE);
        if(rule!=null) {
        	rule.addAfterF7SelectListener(this);
        	rule.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Editability depends only on open status: ADDNEW unlocks number, creation org, material, rule
     * and the build button, and every other status locks all five.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        OperationStatus status = showParameter.getStatus();

        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setEnable(true, "number");
            this.getView().setEnable(true, "createorg");
            this.getView().setEnable(true, KEY_MATER);
            this.getView().setEnable(true, KEY_RULE);
            this.getView().setEnable(true, "btnbuildversion");
        } else {
            this.getView().setEnable(false, "number");
            this.getView().setEnable(false, "createorg");
            this.getView().setEnable(false, KEY_MATER);
            this.getView().setEnable(false, KEY_RULE);
            this.getView().setEnable(false, "btnbuildversion");
        }
    }

	@Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();

        // A successful save locks the same five controls as a bill opened in a non-new status.
        if (StringUtils.equals("save", key) && result.isSuccess()) {
            // 保存成功后锁定关键字段
            this.getView().setEnable(false, "number");
            this.getView().setEnable(false, "createorg");
            this.getView().setEnable(false, KEY_MATER);
            this.getView().setEnable(false, KEY_RULE);
            this.getView().setEnable(false, "btnbuildversion");

        } else if (StringUtils.equals(KEY_BUILDVERSION, key) && result.isSuccess()) {
            // The version is computed only after the build-version operation itself succeeds, and
            // failed operations are ignored.
            DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
            DynamicObject mater = (DynamicObject) this.getModel().getValue(KEY_MATER);
            DynamicObject rule = (DynamicObject) this.getModel().getValue(KEY_RULE);


            // Any missing field stops here with an error, and name is left unchanged.
            if (org == null || mater == null || rule == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先填写创建组织，物料和版本规则。", "BOMVersionEditPlugin_1",
                                "bd-assistant-formplugin"));
                return;
            }

            // 计算版本号
            String version = BOMVersionUtil.getAutoVersion(org.getPkValue(), mater.getPkValue(), rule.getPkValue(), "A");

            // A null result is reported as every version of the rule already existing for this org
            // and material.
            if (version == null) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                                "该版本规则下的所有版本在组织：%1$s、物料：%2$s下都已存在。",
                                "BOMVersionEditPlugin_2", "bd-assistant-formplugin"),
                        org.getString("name"), mater.getString("number")));
                return;
            }

            // The generated version goes into the name field, and the version field is not
            // touched.
            this.getModel().setValue("name", version);
            this.getView().showSuccessNotification(ResManager.loadKDString("自动生成版本成功。", "BOMVersionEditPlugin_3", "bd-assistant-formplugin"));
        }
    }
	
	/**
	 * 复制数据后清空ECN单号
	 */
	@Override
	public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
	
        IDataModel model = this.getModel();
	    
        // The value is cast to String, and it is cleared only when it is non-empty, so a copied
        // bill does not carry the source's ECN number.
        String ecnbillno = (String)model.getValue(KEY_ECNBILLNO);
        if(ecnbillno!=null && !"".equals(ecnbillno))
        	model.setValue(KEY_ECNBILLNO, null);
	}
	
    /**
     * Only the rule BasedataEdit is handled, and only while its value is a DynamicObject, so a
     * cleared rule value skips everything below.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        Object source = e.getSource();
        if (source instanceof BasedataEdit) {
            BasedataEdit ruleData = (BasedataEdit) e.getSource();
            if (ruleData.getKey().equals(KEY_RULE) && ((this.getModel().getValue(KEY_RULE)) instanceof DynamicObject)) {
                DynamicObject ruleCache = (DynamicObject) this.getModel().getValue(KEY_RULE);

                if (ruleCache == null) {
                    return;
                }
                
                // The rule is reloaded from cache with just version and seq of its entry rows, so
                // the scan below has the rows it needs.
                DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(
                        ruleCache.getPkValue(),
                        KEY_BD_BOMVERSIONRULE,
                        "entryentity.version, entryentity.seq"
                );

                DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
                DynamicObject mater = (DynamicObject) this.getModel().getValue(KEY_MATER);

                // This mirrors the beforeF7Select guard, and if it fails the chosen rule stays but
                // name is not set.
                if (org == null || mater == null) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请先填写创建组织和物料。", "BOMVersionEditPlugin_0", "bd-assistant-formplugin"));
                    return;
                }

                Boolean foundFreeVersion = false;
                DynamicObjectCollection ruleentry = rule.getDynamicObjectCollection(KEY_RULEENTRY);
			    // Entries are sorted by ascending seq so earlier rule versions are tried first;
			    // for example, with seq 1 "V1" already quoted and seq 2 "V2" free, name becomes
			    // "V2".
			    ruleentry.sort(new Comparator<DynamicObject>() {
					@Override
					public int compare(DynamicObject d1, DynamicObject d2){
						return d1.getInt("seq")-d2.getInt("seq");
					}
				});
                
                // Each version is checked with isQuoteVersion for this org and material, and the
                // loop stops at the first one that is not quoted.
                for (int i = 0; i < ruleentry.size(); i++) {
                    String version = ruleentry.get(i).getString(KEY_VERSION);
                    if (!BOMVersionUtil.isQuoteVersion(org.getPkValue(), mater.getPkValue(), version, "A")) {
                    	//取第一个未被引用的版本
                        this.getModel().setValue("name", version);
                        foundFreeVersion = true;
                        break;
                    }
                }
                // If every entry is quoted, or the rule has no entries, name keeps its previous
                // value and the error shows the org name and material number.
                if (!foundFreeVersion) {
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("该版本规则下的所有版本在组织：%1$s、物料：%2$s下都已存在。", "BOMVersionEditPlugin_2",
                                    "bd-assistant-formplugin"), org.getString("name"), mater.getString("number")));
                    return;
                }
	        }
	    }
	}
}

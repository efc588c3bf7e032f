/*
 * Form plugin that keeps one parameter record, the bd_scmbizfin_param row whose id is headid, in
 * step with this form. On creation it swaps the blank model for that stored record. On bind it
 * refreshes the KC0001/KC0005 linkage flags and writes them back if they differ. If the master
 * switch scmbizfin is off it clears the entry; otherwise it sorts and locks rows and may run a
 * one-time batch upgrade. On save it checks linkage, then per-org discharge-type parameters, and
 * may cancel the save, write the passing rows directly and offer, through the page cache and
 * confirmCallBack, to open the parameter console for the failing orgs.
 */
package kd.bd.assistant.plugin.cal;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.assistant.plugin.enums.DischargeTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Form plugin for the single parameter record; every database read and write here targets the row
 * whose id equals headid.
 */
public class ScmBizFinParamEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ScmBizFinParamEditPlugin.class);

    private static final String ENTITY_SCM_BIZ_FIN_PARAM = "bd_scmbizfin_param";
    private static final String ENTITY_SYS_CALL_CONF = "sbs_intersystemcallconf";
    private static final String KC0001 = "KC0001";
    private static final String KC0005 = "KC0005";
    private static final String FIELD_CAL_LINKAGE = "callinkage";
    private static final String FIELD_ARAP_LINKAGE = "araplinkage";
    private static final String FIELD_UPGRADE = "upgrade";
    private static final String FIELD_SCMBIZFIN = "scmbizfin";
    private static final String ENTRY_FIELD_ORG = "org";
    private static final String ENTRY_FIELD_MODE = "estimatebookmode";
    private static final String MODE_INVENTORY = "A";
    private static final String MODE_ESTIMATE_AP = "B";
    private static final String MODE_ESTIMATE_INVENTORY = "C";
    private static final String ENTRY_KEY = "entry";

    /**
     * Flags read from the database in beforeBindData; the two linkage flags are read again in
     * loadSystemCallParams, and only bizFinParamEnabled decides the afterBindData branch.
     */
    private boolean calLinkageEnabled;
    private boolean arapLinkageEnabled;
    private boolean bizFinParamEnabled;
    /**
     * True when any one of the three checks in beforeBindData is off.
     */
    private boolean linkageBlocked;
    /**
     * Set only while propertyChanged writes a mode back, so the change event that this setValue
     * raises is ignored instead of being checked again.
     */
    private boolean revertingMode;

    /**
     * Fixed primary key of the one parameter record; savePassedEntries also assigns it as the id
     * when it has to create the record.
     */
    private static long headid = 2502499809672311808L;

    /**
     * Callback id for the confirm dialog raised by a failed save check; confirmCallBack acts only
     * on events that carry this id.
     */
    private static final String CALLBACK_OPEN_CAL_PARAMS = "scmbizfin_open_cal_params";
    /**
     * Page cache key for the comma-joined "orgId:mode:orgName" list. beforeDoOperation removes it
     * before each save check and fills it when orgs fail; confirmCallBack reads it and then
     * removes it.
     */
    private static final String CACHE_KEY_FAILED_ORGIDS = "scmbizfin_failed_orgids";


    // ======================== 生命周期 ========================

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs before binding, so afterBindData works on the stored record rather than an empty
        // new one whenever that record exists.
        super.afterCreateNewData(e);
        loadExistingData();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Evaluated before afterBindData, which depends on bizFinParamEnabled; the master switch
        // is read from the database, not from the model.
        calLinkageEnabled = isSystemCallParamEnabled(KC0001);
        arapLinkageEnabled = isSystemCallParamEnabled(KC0005);
        bizFinParamEnabled = isBizFinParamEnabled();
        linkageBlocked = !calLinkageEnabled || !arapLinkageEnabled || !bizFinParamEnabled;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Header defaults and linkage values are set even when the master switch is off, so those
        // fields always show current values.
        initHeaderDefaults();
        loadSystemCallParams();
        if (!bizFinParamEnabled) {
            // With the switch off in the database, the entry rows are deleted from the model and
            // from the stored record as well.
            clearEntryData();
            return;
        }
        // Sorting must run before lockPersistedRowOrg, because locking works by row index and the
        // indexes have to match the sorted order.
        sortEntryByOrgNumber();
        lockPersistedRowOrg();
        // Runs last, because it reads the entry rows as they are after loading and sorting.
        triggerUpgradeIfEmpty();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e == null || e.getProperty() == null) {
            return;
        }
        // Turning the master switch off clears rows at once, in the model and in the database,
        // without waiting for a save; turning it on does nothing here.
        if (FIELD_SCMBIZFIN.equals(e.getProperty().getName())) {
            boolean scmbizfinOn = parseScmbizfinNewValue(e);
            if (!scmbizfinOn) {
                clearEntryData();
            }
            return;
        }
        if (!ENTRY_FIELD_MODE.equals(e.getProperty().getName())) {
            return;
        }
        // Ignores the change event raised by the revert at the setValue call below.
        if (revertingMode) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null) {
            return;
        }
        // Only a change to A on a row whose stored mode is B is undone. For example, if org 100 is
        // saved with B and the user picks A, the row goes back to B and a tip is shown; B to C, C
        // to A, and rows with no stored mode pass.
        for (ChangeData change : changeSet) {
            Object newValue = change.getNewValue();
            String newMode = newValue != null ? newValue.toString() : null;
            if (MODE_INVENTORY.equals(newMode)) {
                int rowIndex = change.getRowIndex();
                long orgId = getRowOrgId(rowIndex);
                // orgId 0 stands for a row with no org or an index out of range, and such rows are
                // never reverted.
                if (orgId != 0L && MODE_ESTIMATE_AP.equals(getPersistedMode(orgId))) {
                    revertingMode = true;
                    try {
                        this.getModel().setValue(ENTRY_FIELD_MODE, MODE_ESTIMATE_AP, rowIndex);
                    } finally {
                        revertingMode = false;
                    }
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "当前暂估记账模式为暂估应付时，不允许修改为存货。",
                            "ScmBizFinParamEditPlugin_6", "bd-assistant-formplugin"));
                }
            }
        }
    }

    /**
     * Model errors are logged, and the database clearing below still runs after them.
     */
    private void clearEntryData() {
        try {
            DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_KEY);
            if (entries != null && !entries.isEmpty()) {
                this.getModel().deleteEntryData(ENTRY_KEY);
                this.getView().updateView(ENTRY_KEY);
            }
            // upgrade 字段跟随主启状态重置：开启时允许重新执行历史数据升级
            if (this.getModel().getDataEntity().getBoolean(FIELD_UPGRADE)) {
                this.getModel().setValue(FIELD_UPGRADE, Boolean.FALSE);
            }
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#clearEntryData: clear model entry failed", ex);
        }
        // 同步清理数据库中的分录记录
        clearEntryDataInDb();
    }

    /**
     * 清除数据库中的分录数据，并关闭主控开关、重置升级标志
     */
    private void clearEntryDataInDb() {
        // Queries for the record first and loads it in full only if it exists; with no stored
        // record there is nothing to clear.
        try {
            DynamicObject existing = QueryServiceHelper.queryOne(ENTITY_SCM_BIZ_FIN_PARAM, "id",
                    new QFilter[]{new QFilter("id", "=", headid)});
            if (existing == null) {
                return;
            }
            DynamicObject head = BusinessDataServiceHelper
                    .loadSingle(existing.getLong("id"), ENTITY_SCM_BIZ_FIN_PARAM);
            if (head == null) {
                return;
            }
            // Writes only when at least one of the three edits below changed something, so a
            // record that is already cleared causes no update.
            boolean changed = false;

            // 清除分录数据
            DynamicObjectCollection dbEntries = head.getDynamicObjectCollection(ENTRY_KEY);
            if (dbEntries != null && !dbEntries.isEmpty()) {
                dbEntries.clear();
                changed = true;
            }
            // 关闭主控总开关
            if (head.getBoolean(FIELD_SCMBIZFIN)) {
                // Keeps the stored switch off to match the model, so isBizFinParamEnabled reports
                // off on the next open.
                head.set(FIELD_SCMBIZFIN, Boolean.FALSE);
                changed = true;
            }
            // upgrade 字段跟随主启状态重置：开启时允许重新执行历史数据升级
            if (head.getBoolean(FIELD_UPGRADE)) {
                head.set(FIELD_UPGRADE, Boolean.FALSE);
                changed = true;
            }

            if (changed) {
                SaveServiceHelper.update(head);
                logger.info("业财参数日志 ScmBizFinParamEditPlugin#clearEntryDataInDb: scmbizfin disabled, db entry cleared, upgrade reset, persisted");
            }
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#clearEntryDataInDb: failed", ex);
        }
    }

    /**
     * Reads the first change's new value. "true" in any letter case or "1" gives true, and any
     * other text such as "0" gives false. With no change set, a null value or an exception, it
     * falls back to the switch value now in the model.
     */
    private boolean parseScmbizfinNewValue(PropertyChangedArgs e) {
        try {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet != null && changeSet.length > 0) {
                Object newValue = changeSet[0].getNewValue();
                if (newValue != null) {
                    return Boolean.parseBoolean(newValue.toString()) || "1".equals(newValue.toString());
                }
            }
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#parseScmbizfinNewValue: failed", ex);
        }
        return this.getModel().getDataEntity().getBoolean(FIELD_SCMBIZFIN);
    }

    /**
     * getRowOrgId：获取指定行的组织ID
     */
    private long getRowOrgId(int rowIndex) {
        try {
            DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_KEY);
            if (entries == null || rowIndex < 0 || rowIndex >= entries.size()) {
                return 0L;
            }
            DynamicObject orgObj = entries.get(rowIndex).getDynamicObject(ENTRY_FIELD_ORG);
            return orgObj != null ? orgObj.getLong("id") : 0L;
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#getRowOrgId: failed for rowIndex=" + rowIndex, ex);
            return 0L;
        }
    }

    /**
     * getPersistedMode：获取持久化的模式
     */
    private String getPersistedMode(long orgId) {
        try {
            DynamicObject entry = QueryServiceHelper.queryOne(
                    ENTITY_SCM_BIZ_FIN_PARAM,
                    "entry.estimatebookmode as estimatebookmode",
                    new QFilter[]{
                            new QFilter("entry.org", "=", orgId),
                            new QFilter("id", "=", headid)
                    });
            return entry != null ? entry.getString(ENTRY_FIELD_MODE) : null;
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#getPersistedMode: failed for orgId=" + orgId, ex);
            return null;
        }
    }

    /**
     * lockPersistedRowOrg：已保存的分录行锁定组织字段，新行允许编辑
     */
    private void lockPersistedRowOrg() {
        try {
            DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_KEY);
            if (entries == null || entries.isEmpty()) {
                return;
            }
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                long entryId = entry.getLong("id");
                if (entryId != 0L) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{ENTRY_FIELD_ORG});
                } else {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{ENTRY_FIELD_ORG});
                }
            }
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#lockPersistedRowOrg: failed", ex);
        }
    }

    /**
     * Number and name are fixed values and cannot be edited; savePassedEntries writes the same
     * values when it creates the record.
     */
    private void initHeaderDefaults() {
        try {
            this.getModel().setValue("number", "SCM_BIZ_PARAM");
            this.getModel().setValue("name", "供应链业财参数");
            this.getView().setEnable(Boolean.FALSE, new String[]{"number"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"name"});
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#initHeaderDefaults: failed", ex);
        }
    }

    /**
     * Orders rows by org number as text, with a missing org or a null number treated as "" so
     * those rows sort first. The comparison is by characters, so "10" comes before "9". updateView
     * then redraws the grid in the new order.
     */
    private void sortEntryByOrgNumber() {
        try {
            DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_KEY);
            if (entries == null || entries.size() <= 1) {
                return;
            }
            entries.sort((entryA, entryB) -> {
                DynamicObject orgA = entryA.getDynamicObject(ENTRY_FIELD_ORG);
                DynamicObject orgB = entryB.getDynamicObject(ENTRY_FIELD_ORG);
                String numA = orgA != null ? orgA.getString("number") : "";
                String numB = orgB != null ? orgB.getString("number") : "";
                if (numA == null) {
                    numA = "";
                }
                if (numB == null) {
                    numB = "";
                }
                return numA.compareTo(numB);
            });
            this.getView().updateView(ENTRY_KEY);
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#sortEntryByOrgNumber: failed", ex);
        }
    }

    /**
     * Swaps the model for the stored record when it exists and the model's key is 0 or a different
     * id. A key that is not a Number counts as 0. When no record exists, the blank new data stays.
     */
    void loadExistingData() {
        try {
            // 单据固定使用 headid 作为主键
            DynamicObject existing = QueryServiceHelper.queryOne(ENTITY_SCM_BIZ_FIN_PARAM, "id",
                    new QFilter[]{new QFilter("id", "=", headid)});
            if (existing != null) {
                long existingId = existing.getLong("id");
                Object currentId = this.getModel().getDataEntity().getPkValue();
                long currentIdVal = 0L;
                if (currentId instanceof Number) {
                    currentIdVal = ((Number) currentId).longValue();
                }
                if (currentIdVal == 0L || currentIdVal != existingId) {
                    DynamicObject fullData = BusinessDataServiceHelper
                            .loadSingle(existingId, ENTITY_SCM_BIZ_FIN_PARAM);
                    if (fullData != null) {
                        this.getModel().createNewData(fullData);
                    }
                }
            }
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#loadExistingData: failed", ex);
        }
    }

    /**
     * Writes the linkage flags as the strings "1" or "0" and makes both fields read-only.
     */
    void loadSystemCallParams() {
        try {
            calLinkageEnabled = isSystemCallParamEnabled(KC0001);
            arapLinkageEnabled = isSystemCallParamEnabled(KC0005);

            String calVal = calLinkageEnabled ? "1" : "0";
            String arapVal = arapLinkageEnabled ? "1" : "0";
            this.getModel().setValue(FIELD_CAL_LINKAGE, calVal);
            this.getModel().setValue(FIELD_ARAP_LINKAGE, arapVal);
            this.getView().setEnable(Boolean.FALSE, new String[]{FIELD_CAL_LINKAGE});
            this.getView().setEnable(Boolean.FALSE, new String[]{FIELD_ARAP_LINKAGE});
            // Clears the changed flag after the values set here and in initHeaderDefaults, so
            // these programmatic writes do not count as user edits.
            this.getModel().setDataChanged(false);

            // 同步联动参数到数据库
            syncLinkageToDbIfChanged(calVal, arapVal);
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#loadSystemCallParams: failed", ex);
        }
    }

    /**
     * syncLinkageToDbIfChanged：联动参数变化时同步到数据库
     * 当系统联用参数（KC0001/KC0005）当前值与数据库中的联动参数字段值不一致时，
     * 直接更新数据库
     */
    private void syncLinkageToDbIfChanged(String calVal, String arapVal) {
        try {
            DynamicObject existing = QueryServiceHelper.queryOne(ENTITY_SCM_BIZ_FIN_PARAM,
                    "id,callinkage,araplinkage",
                    new QFilter[]{new QFilter("id", "=", headid)});
            if (existing == null) {
                return;
            }
            String dbCal = existing.getString(FIELD_CAL_LINKAGE);
            String dbArap = existing.getString(FIELD_ARAP_LINKAGE);
            if (calVal.equals(dbCal) && arapVal.equals(dbArap)) {
                return;
            }
            DynamicObject head = BusinessDataServiceHelper
                    .loadSingle(existing.getLong("id"), ENTITY_SCM_BIZ_FIN_PARAM);
            if (head == null) {
                return;
            }
            head.set(FIELD_CAL_LINKAGE, calVal);
            head.set(FIELD_ARAP_LINKAGE, arapVal);
            SaveServiceHelper.update(head);
            logger.info("业财参数日志 ScmBizFinParamEditPlugin#syncLinkageToDbIfChanged: synced linkage to db, cal="
                    + calVal + ", arap=" + arapVal);
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#syncLinkageToDbIfChanged: failed", ex);
        }
    }

    /**
     * True if at least one sbs_intersystemcallconf row has this number and enable set to true.
     * Exceptions are not caught here, so they go to the caller.
     */
    static boolean isSystemCallParamEnabled(String paramNumber) {
        return QueryServiceHelper.exists(ENTITY_SYS_CALL_CONF,
                new QFilter[]{
                        new QFilter("number", "=", paramNumber),
                        new QFilter("enable", "=", Boolean.TRUE)
                });
    }

    /**
     * Reads the stored master switch; a missing record or a failed query counts as off.
     */
    static boolean isBizFinParamEnabled() {
        try {
            DynamicObject head = QueryServiceHelper.queryOne(ENTITY_SCM_BIZ_FIN_PARAM, "id,scmbizfin",
                    new QFilter[]{new QFilter("id", "=", headid)});
            return head != null && head.getBoolean(FIELD_SCMBIZFIN);
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#isBizFinParamEnabled: failed", ex);
            return false;
        }
    }

    /**
     * Runs the one-time history upgrade only when all gates pass. It refreshes the form only when
     * at least one account was reported upgraded, so the rows the upgrade produced can be shown.
     * Any Throwable is reduced to a log line, so opening the form never fails here.
     */
    void triggerUpgradeIfEmpty() {
        try {
            // 依次检查：分录无有效行 → 系统联用参数及主控均开启 → 尚未执行过升级
            DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_KEY);
            if (hasValidEntryRow(entries)) {
                return;
            }
            // The gates run fresh queries instead of using the flags cached in beforeBindData.
            if (!isSystemCallParamEnabled(KC0001)
                    || !isSystemCallParamEnabled(KC0005)
                    || !isBizFinParamEnabled()) {
                return;
            }
            if (isUpgraded()) {
                return;
            }
            int totalUpgraded = batchUpgradeByCostAccount();
            if (totalUpgraded > 0) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "历史数据检查已执行完成，请继续。",
                        "ScmBizFinParamSaveValidator_4", "bd-assistant-formplugin"));
                logger.info("业财参数日志 ScmBizFinParamEditPlugin#triggerUpgradeIfEmpty: upgrade completed, totalUpgraded=" + totalUpgraded);
                this.getView().invokeOperation("refresh");
            }
        } catch (Throwable ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#triggerUpgradeIfEmpty: " + ex.getMessage());
        }
    }

    /**
     * hasValidEntryRow：检查分录是否非空（至少一行组织有值）。
     * 有物理行但org为空视为空。
     */
    private boolean hasValidEntryRow(DynamicObjectCollection entries) {
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (DynamicObject entry : entries) {
            DynamicObject orgObj = entry.getDynamicObject(ENTRY_FIELD_ORG);
            if (orgObj != null && orgObj.getLong("id") != 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * isUpgraded：读取单据 upgrade 持久化标志，true 表示已执行过历史数据升级。
     * 优先取内存模型，取不到再回查数据库。
     */
    private boolean isUpgraded() {
        try {
            if (this.getModel().getDataEntity().getBoolean(FIELD_UPGRADE)) {
                return true;
            }
            DynamicObject head = QueryServiceHelper.queryOne(ENTITY_SCM_BIZ_FIN_PARAM,
                    "id," + FIELD_UPGRADE,
                    new QFilter[]{new QFilter("id", "=", headid)});
            return head != null && head.getBoolean(FIELD_UPGRADE);
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#isUpgraded: failed", ex);
            // 取不到时按"未升级"处理
            return false;
        }
    }

    /**
     * batchUpgradeByCostAccount：按成本账簿分批调用 upgrade 接口。
     */
    private int batchUpgradeByCostAccount() {
        List<Long> allCostAccountIds = queryAllCostAccountIds();
        if (allCostAccountIds.isEmpty()) {
            return 0;
        }

        int totalUpgraded = 0;
        boolean allBatchesDone = true;
        // Ids are sent in batches of QUERY_BATCH_SIZE. For example, 1201 ids give calls of 500,
        // 500 and 201. A failed batch is logged and the rest still run, but the upgrade is then
        // not marked, so it runs again later. The ArrayList copy passes a standalone list instead
        // of a subList view.
        for (int i = 0; i < allCostAccountIds.size(); i += QUERY_BATCH_SIZE) {
            List<Long> batch = allCostAccountIds.subList(i,
                    Math.min(i + QUERY_BATCH_SIZE, allCostAccountIds.size()));
            try {
                Object result = DispatchServiceHelper.invokeBizService("fi", "cal", "CalScmBizFinParamService",
                        "upgradeByCalAccount", new Object[]{new ArrayList<>(batch)});
                if (result instanceof Map) {
                    totalUpgraded += ((Map<?, ?>) result).size();
                }
            } catch (Throwable ex) {
                allBatchesDone = false;
                logger.warn("业财参数日志 ScmBizFinParamEditPlugin#batchUpgradeByCostAccount: failed at batch offset=" + i + ": " + ex.getMessage());
            }
        }
        // After any failed batch it returns without calling markUpgraded, so the partial count
        // still reaches triggerUpgradeIfEmpty.
        if (!allBatchesDone) {
            return totalUpgraded;
        }
        // 全部批次成功后，标记已执行升级
        try {
            // A failed markUpgraded is only logged, and the count is still returned.
            DispatchServiceHelper.invokeBizService("fi", "cal", "CalScmBizFinParamService",
                    "markUpgraded", new Object[0]);
        } catch (Throwable ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#batchUpgradeByCostAccount: markUpgraded failed: " + ex.getMessage());
        }
        return totalUpgraded;
    }

    /**
     * Returns the ids of enabled cal_bd_costaccount rows. On a query failure it returns what was
     * collected so far, which may be empty and then leads to no upgrade.
     */
    private List<Long> queryAllCostAccountIds() {
        List<Long> costAccountIds = new ArrayList<>();
        try {
            DynamicObjectCollection accounts = QueryServiceHelper.query("cal_bd_costaccount", "id",
                    new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
            for (DynamicObject account : accounts) {
                costAccountIds.add(account.getLong("id"));
            }
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#queryAllCostAccountIds: failed", ex);
        }
        return costAccountIds;
    }

    // ======================== 分录校验 ========================

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = null;
        String operateKey = "";
        // If the source is not a FormOperate the key stays "", and the method returns at the save
        // check below.
        if (e.getSource() instanceof FormOperate) {
            operate = (FormOperate) e.getSource();
            operateKey = operate.getOperateKey();
        }
        // --- 分录删除保护：已执行历史升级后不允许删除分录数据 ---
        if ("deleteentry".equals(operateKey)) {
            if (isUpgraded()) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString(
                        "已执行历史数据升级，不允许删除分录数据。",
                        "ScmBizFinParamSaveValidator_3", "bd-assistant-formplugin"));
            }
            return;
        }
        if (!"save".equals(operateKey)) {
            return;
        }
        // 系统联用参数 KC0001、KC0005 未全部启用时拦截保存
        if (!isSystemCallParamEnabled(KC0001) || !isSystemCallParamEnabled(KC0005)) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString(
                    "库存与核算联用参数、库存与应收应付联用参数、业财后台参数必须都启用时，才允许设置供应链业财参数。",
                    "ScmBizFinParamEditPlugin_1", "bd-assistant-formplugin"));
            return;
        }
        // 重置缓存
        this.getView().getPageCache().remove(CACHE_KEY_FAILED_ORGIDS);

        // 暂估记账模式不为存货时，存货暂估方式不允许为月初一次冲回
        List<String> beginPeriodConflicts = collectBeginPeriodClearConflictOrgs();
        // Conflicting orgs cancel the save with a tip only; no rows are written and no confirm
        // dialog is shown.
        if (!beginPeriodConflicts.isEmpty()) {
            e.setCancel(true);
            String orgNames = String.join("、", beginPeriodConflicts);
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "存货暂估方式=月初一次冲回时，只能选择在存货生成暂估凭证和冲回凭证。组织“%1$s”。",
                    "ScmBizFinParamEditPlugin_5", "bd-assistant-formplugin"), orgNames));
            return;
        }

        try {
            List<Long> failedOrgIds = collectFailedOrgIds();

            // An empty list lets the save go ahead normally.
            if (failedOrgIds.isEmpty()) {
                return;
            }

            // 有失败组织 → 拦截保存
            e.setCancel(true);

            // A set makes the membership checks below constant-time. Duplicate org ids from the
            // check collapse here, but each model row with a failed org still adds its own item.
            Set<Long> failedSet = new HashSet<>(failedOrgIds);
            // 组装缓存格式："orgId:mode:orgName"
            StringBuilder infoStr = new StringBuilder();

            DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_KEY);
            if (entries != null) {
                // Goes over all model rows, not just the selected ones. The failed set, though,
                // holds only orgs from the checked rows.
                for (DynamicObject entry : entries) {
                    DynamicObject orgObj = entry.getDynamicObject(ENTRY_FIELD_ORG);
                    if (orgObj == null) {
                        continue;
                    }
                    long orgId = orgObj.getLong("id");
                    if (!failedSet.contains(orgId)) {
                        continue;
                    }
                    String mode = entry.getString(ENTRY_FIELD_MODE);
                    String orgName = orgObj.getString("name");
                    if (orgName == null) {
                        orgName = String.valueOf(orgId);
                    }
                    if (infoStr.length() > 0) {
                        infoStr.append(",");
                    }
                    // For example, org 100 with mode B and name OrgA adds "100:B:OrgA"; a missing
                    // name falls back to the id as text.
                    infoStr.append(orgId).append(":").append(mode).append(":").append(orgName);
                }
            }
            // 缓存到 pageCache，供 confirmCallBack 使用
            this.getView().getPageCache().put(CACHE_KEY_FAILED_ORGIDS, infoStr.toString());

            // 保存合规行到数据库
            savePassedEntries(failedSet);

            // 弹出通用确认框
            String msg = buildFailedMessage(infoStr.toString());
            ConfirmCallBackListener callBack = new ConfirmCallBackListener(CALLBACK_OPEN_CAL_PARAMS, this);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack);
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#beforeDoOperation: estimate mode check failed", ex);
        }
    }

    /**
     * savePassedEntries：将校验通过的分录行保存到数据库。
     */
    private void savePassedEntries(Set<Long> failedOrgIds) {
        // Writes straight to the database, outside the cancelled save operation. It loads the
        // stored record, or builds a new one keyed by headid.
        try {
            // 查找现有数据库实体
            DynamicObject head = QueryServiceHelper.queryOne(ENTITY_SCM_BIZ_FIN_PARAM, "id",
                    new QFilter[]{new QFilter("id", "=", headid)});
            DynamicObject saveObj;
            if (head != null) {
                saveObj = BusinessDataServiceHelper
                        .loadSingle(head.getLong("id"), ENTITY_SCM_BIZ_FIN_PARAM);
            } else {
                saveObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_SCM_BIZ_FIN_PARAM);
                saveObj.set("id", headid);
                saveObj.set("number", "SCM_BIZ_PARAM");
                saveObj.set("name", "供应链业财参数");
            }
            // 同步联动和开关值
            saveObj.set(FIELD_CAL_LINKAGE, isSystemCallParamEnabled(KC0001) ? "1" : "0");
            saveObj.set(FIELD_ARAP_LINKAGE, isSystemCallParamEnabled(KC0005) ? "1" : "0");
            saveObj.set(FIELD_SCMBIZFIN, this.getModel().getValue(FIELD_SCMBIZFIN));
            // 已保存的行仅更新 mode 字段
            DynamicObjectCollection savedEntries = saveObj.getDynamicObjectCollection(ENTRY_KEY);
            // 按组织构建已保存分录索引
            Map<Long, DynamicObject> savedOrgMap = new HashMap<>(savedEntries.size());
            for (DynamicObject savedEntry : savedEntries) {
                long savedOrgId = savedEntry.getLong("org_id");
                if (savedOrgId != 0L) {
                    savedOrgMap.put(savedOrgId, savedEntry);
                }
            }
            // 用户选中行过滤
            Set<Integer> selectedRows = getSelectedEntryRowIndexes();
            DynamicObjectCollection modelEntries = this.getModel().getEntryEntity(ENTRY_KEY);
            if (modelEntries != null) {
                for (int i = 0; i < modelEntries.size(); i++) {
                    // An empty selection means every row is considered, which matches the two
                    // check methods.
                    if (!selectedRows.isEmpty() && !selectedRows.contains(i)) {
                        continue;
                    }
                    DynamicObject modelEntry = modelEntries.get(i);
                    DynamicObject orgObj = modelEntry.getDynamicObject(ENTRY_FIELD_ORG);
                    if (orgObj == null) {
                        continue;
                    }
                    long orgId = orgObj.getLong("id");
                    if (orgId == 0L) {
                        continue;
                    }
                    if (failedOrgIds.contains(orgId)) {
                        continue;
                    }
                    // 账簿为空的行不保存
                    DynamicObject glBook = modelEntry.getDynamicObject("glaccountbook");
                    long glBookId = glBook != null ? glBook.getLong("id") : 0L;
                    if (glBookId == 0L) {
                        try {
                            glBookId = modelEntry.getLong("glaccountbook");
                        } catch (Exception ignored) {
                            // ignore
                        }
                    }
                    if (glBookId == 0L) {
                        continue;
                    }
                    String mode = modelEntry.getString(ENTRY_FIELD_MODE);
                    DynamicObject existingEntry = savedOrgMap.get(orgId);
                    // Only org and mode are written; other fields of new rows keep their defaults.
                    // For example, with org 1 passed and having a book, org 2 failed, and org 3
                    // having no book, only org 1 is written.
                    if (existingEntry != null) {
                        // 已有行 → 更新 mode
                        existingEntry.set(ENTRY_FIELD_MODE, mode);
                    } else {
                        // 新行 → addNew，只设置组织和 mode
                        DynamicObject newEntry = savedEntries.addNew();
                        newEntry.set(ENTRY_FIELD_ORG, orgId);
                        newEntry.set(ENTRY_FIELD_MODE, mode);
                    }
                }
            }
            // save rather than update, because the record may have just been created.
            SaveServiceHelper.save(new DynamicObject[]{saveObj});
            logger.info("业财参数日志 ScmBizFinParamEditPlugin#savePassedEntries: saved passed entries, failedOrgCount="
                    + failedOrgIds.size());
        } catch (Exception ex) {
            // On failure the error is shown and handed to the caller, which then shows no confirm
            // dialog.
            logger.error("业财参数日志 ScmBizFinParamEditPlugin#savePassedEntries: failed", ex);
            this.getView().showErrorNotification(ex.getMessage());
            throw ex;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Refreshes only after a successful save, so the stored record and its row ids are
        // reloaded and lockPersistedRowOrg then locks the new rows.
        if (!"save".equals(e.getOperateKey())) {
            return;
        }
        if (!e.getOperationResult().isSuccess()) {
            return;
        }
        // 保存成功后刷新
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Ignores confirm results that belong to other dialogs.
        if (!CALLBACK_OPEN_CAL_PARAMS.equals(e.getCallBackId())) {
            return;
        }
        // 保存已在 savePassedEntries 完成，这里只处理 Yes=打开参数设置界面
        if (MessageBoxResult.Yes == e.getResult()) {
            String failedInfo = this.getView().getPageCache().get(CACHE_KEY_FAILED_ORGIDS);
            if (failedInfo != null && !failedInfo.isEmpty()) {
                String[] orgItems = failedInfo.split(",");
                for (String item : orgItems) {
                    try {
                        String[] parts = item.split(":", 3);
                        long orgId = Long.parseLong(parts[0].trim());

                        FormShowParameter param = new FormShowParameter();
                        param.setFormId("bos_param_console");
                        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        String initActions = "[{\"key\":\"tabgroupap\",\"methodName\":\"selectTab\",\"args\":[\"tabpagesys\"],\"postData\":[{\"apptreeviewap\":{\"focus\":{\"id\":\"/KIUHEXROK3D\",\"parentid\":\"83bfebc8000002ac\",\"text\":\"存货核算\",\"isParent\":false}}},[]]}]";
                        param.setCustomParam("initActions", initActions);
                        param.setCustomParam("calOrgId", orgId);

                        this.getView().showForm(param);
                    } catch (Exception ex) {
                        // 失败时记录日志，不中断后续组织的打开
                        logger.warn("业财参数日志 ScmBizFinParamEditPlugin#confirmCallBack: open bos_param_console failed for " + item, ex);
                    }
                }
            }
        }
        // Removed whatever the answer, so a later save starts with no cached list.
        this.getView().getPageCache().remove(CACHE_KEY_FAILED_ORGIDS);
    }

    /**
     * buildFailedMessage：针对具体配置错误（mode B/C）生成提示，告知用户正确的期望配置。
     *
     * @param failedInfo 缓存格式 "orgId:mode:orgName,orgId:mode:orgName,..."
     * @return 拼接后的提示文案
     */
    private String buildFailedMessage(String failedInfo) {
        // Groups org names by mode into one line for B and one for C, B first, joined by a
        // newline. For example, "1:B:OrgA,2:C:OrgB,3:B:OrgC" gives a B line naming "OrgA、OrgC" and
        // a C line naming "OrgB".
        StringBuilder msg = new StringBuilder();
        boolean hasB = false, hasC = false;
        StringBuilder bOrgs = new StringBuilder(), cOrgs = new StringBuilder();

        String[] orgItems = failedInfo.split(",");
        for (String item : orgItems) {
            String[] parts = item.split(":", 3);
            // Items with fewer than three parts are skipped, and modes other than B and C add
            // nothing; collectFailedOrgIds never fails a mode-A org.
            if (parts.length < 3) {
                continue;
            }
            String mode = parts[1].trim();
            String orgName = parts[2].trim();
            if (MODE_ESTIMATE_AP.equals(mode)) {
                hasB = true;
                bOrgs.append(orgName).append("、");
            } else if (MODE_ESTIMATE_INVENTORY.equals(mode)) {
                hasC = true;
                cOrgs.append(orgName).append("、");
            }
        }

        if (hasB) {
            // Removes the trailing separator left by the loop.
            String orgName = bOrgs.lastIndexOf("、") == bOrgs.length() - 1
                    ? bOrgs.substring(0, bOrgs.length() - 1) : bOrgs.toString();
            if (msg.length() > 0) {
                msg.append("\n");
            }
            msg.append(String.format(ResManager.loadKDString(
                    "暂估记账模式选择暂估应付时，存货暂估方式和应付的暂估方式都必须设置为单到冲回。请确认是否需要打开系统参数设置界面？组织“%1$s”",
                    "ScmBizFinParamSaveValidator_1", "bd-assistant-formplugin"), orgName));
        }
        if (hasC) {
            String orgName = cOrgs.lastIndexOf("、") == cOrgs.length() - 1
                    ? cOrgs.substring(0, cOrgs.length() - 1) : cOrgs.toString();
            if (msg.length() > 0) {
                msg.append("\n");
            }
            msg.append(String.format(ResManager.loadKDString(
                    "暂估记账模式选择存货/暂估应付时，存货暂估方式必须设置为差额调整，应付的暂估方式必须设置为单到冲回，否则会影响存货记账流程的顺畅性。请确认是否需要打开系统参数设置界面？组织“%1$s”",
                    "ScmBizFinParamSaveValidator_2", "bd-assistant-formplugin"), orgName));
        }
        return msg.toString();
    }

    /**
     * collectBeginPeriodClearConflictOrgs：检查范围内 mode != A 的组织，若存货暂估方式=BEGINPERIODCLEAR 则收集组织名称。
     */
    private List<String> collectBeginPeriodClearConflictOrgs() {
        // Considers selected rows, or all rows when none are selected, that have an org and a mode
        // other than A, including a null or empty mode. Unlike collectFailedOrgIds, a book is not
        // required. A row whose parameter lookup fails is logged and left out.
        List<String> conflictOrgNames = new ArrayList<>();
        DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_KEY);
        if (entries == null || entries.isEmpty()) {
            return conflictOrgNames;
        }
        // 有选中行时只检查选中行，未选中时检查全部行
        Set<Integer> targetRows = getSelectedEntryRowIndexes();
        for (int i = 0; i < entries.size(); i++) {
            if (!targetRows.isEmpty() && !targetRows.contains(i)) {
                continue;
            }
            DynamicObject entry = entries.get(i);
            String mode = entry.getString(ENTRY_FIELD_MODE);
            DynamicObject orgObj = entry.getDynamicObject(ENTRY_FIELD_ORG);
            long orgId = orgObj != null ? orgObj.getLong("id") : 0L;
            if (orgId == 0L) {
                continue;
            }
            // 暂估记账模式为存货时不检查
            if (MODE_INVENTORY.equals(mode)) {
                continue;
            }
            try {
                Object calParam = SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L,
                        "dischargetype");
                String calDischargeType = calParam != null ? calParam.toString() : null;
                if (DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(calDischargeType)) {
                    String orgName = orgObj.getString("name");
                    conflictOrgNames.add(orgName != null ? orgName : String.valueOf(orgId));
                }
            } catch (Exception ex) {
                logger.warn("业财参数日志 ScmBizFinParamEditPlugin#collectBeginPeriodClearConflictOrgs: failed for orgId="
                        + orgId, ex);
            }
        }
        return conflictOrgNames;
    }

    /**
     * collectFailedOrgIds：校验分录行的暂估方式参数，返回不合规的组织ID列表。
     *
     * <p>仅检查有组织且有账簿的行；存货暂估方式为 BEGINPERIODCLEAR 时不判定。
     * <ul>
     *   <li>mode B：存货暂估方式和应付暂估方式（ap_004）都必须为 BILLCOMECLEAR</li>
     *   <li>mode C：存货暂估方式必须为 UNCLEAR，应付暂估方式（ap_004）必须为 BILLCOMECLEAR</li>
     * </ul>
     */
    private List<Long> collectFailedOrgIds() {
        // Mode-A rows never fail, and rows without an org or a book are skipped. A failed
        // parameter lookup leaves that org out instead of failing it.
        List<Long> failedOrgIds = new ArrayList<>();
        DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_KEY);
        if (entries == null || entries.isEmpty()) {
            return failedOrgIds;
        }

        // 有选中行时只检查选中行，未选中时检查全部行
        Set<Integer> targetRows = getSelectedEntryRowIndexes();

        for (int i = 0; i < entries.size(); i++) {
            if (!targetRows.isEmpty() && !targetRows.contains(i)) {
                continue;
            }
            DynamicObject entry = entries.get(i);
            String mode = entry.getString(ENTRY_FIELD_MODE);
            DynamicObject orgObj = entry.getDynamicObject(ENTRY_FIELD_ORG);
            long orgId = orgObj != null ? orgObj.getLong("id") : 0L;
            if (orgId == 0L) {
                continue;
            }

            // 分录行须有账簿
            long glBookId = 0L;
            // Falls back to reading the book as a long only when getDynamicObject throws; a null
            // reference gives 0 and the row is skipped.
            try {
                DynamicObject glBook = entry.getDynamicObject("glaccountbook");
                glBookId = glBook != null ? glBook.getLong("id") : 0L;
            } catch (Exception ignored) {
                try {
                    glBookId = entry.getLong("glaccountbook");
                } catch (Exception ignored2) {
                    // ignore
                }
            }
            if (glBookId == 0L) {
                continue;
            }

            try {
                // 存货核算的暂估方式（dischargetype），原值直接比较
                Object calParam = SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10",
                        orgId, 0L, "dischargetype");
                // A missing parameter gives null, which matches no expected value, so a B or C row
                // with no stored discharge type fails.
                String calDischargeType = calParam != null ? calParam.toString() : null;

                // 应付的暂估方式（ap_004）：值为 1 时视为 BILLCOMECLEAR，其他不变
                Object apParam = SystemParamServiceHelper.getAppParameter("+HKZHSKFXOX", "10",
                        orgId, 0L, "ap_004");
                String apDischargeType = null;
                if (apParam != null) {
                    String apVal = apParam.toString();
                    // A value of "1" becomes the BILLCOMECLEAR value; any other text is compared
                    // as it is. For example, for mode C, a cal value of UNCLEAR with an ap value
                    // of "1" passes.
                    apDischargeType = "1".equals(apVal) ? DischargeTypeEnum.BILLCOMECLEAR.getValue()
                            : apVal;
                }

                // BEGINPERIODCLEAR orgs are not judged here, because
                // collectBeginPeriodClearConflictOrgs has already blocked the save for those non-A
                // rows.
                if (!DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(calDischargeType)) {
                    if (MODE_ESTIMATE_AP.equals(mode)) {
                        if (!DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(calDischargeType)
                                || !DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(apDischargeType)) {
                            failedOrgIds.add(orgId);
                        }
                    } else if (MODE_ESTIMATE_INVENTORY.equals(mode)) {
                        if (!DischargeTypeEnum.UNCLEAR.getValue().equals(calDischargeType)
                                || !DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(apDischargeType)) {
                            failedOrgIds.add(orgId);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.warn("业财参数日志 ScmBizFinParamEditPlugin#collectFailedOrgIds: failed for orgId="
                        + orgId, ex);
            }
        }
        return failedOrgIds;
    }

    /**
     * getSelectedEntryRowIndexes：获取用户选中的分录行索引。
     * 未选中时返回空集合（表示检查全部行）。
     */
    private Set<Integer> getSelectedEntryRowIndexes() {
        // An empty set means "check every row", and it is also the result when reading the grid
        // state fails, so a failure widens the check to all rows.
        Set<Integer> selectedIndexes = new HashSet<>();
        try {
            EntryGrid entryGrid = this.getView().getControl(ENTRY_KEY);
            if (entryGrid != null) {
                int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
                if (selectedRows != null && selectedRows.length > 0) {
                    for (int row : selectedRows) {
                        selectedIndexes.add(row);
                    }
                }
            }
        } catch (Exception ex) {
            logger.warn("业财参数日志 ScmBizFinParamEditPlugin#getSelectedEntryRowIndexes: failed", ex);
        }
        return selectedIndexes;
    }

    /**
     * Number of cost account ids sent in each upgradeByCalAccount call in
     * batchUpgradeByCostAccount.
     */
    private static final int QUERY_BATCH_SIZE = 500;
}

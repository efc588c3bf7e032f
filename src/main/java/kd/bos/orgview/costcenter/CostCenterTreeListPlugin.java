/*
 * Backs the cost center tree list with several jobs. It filters the list by organization
 * parameters and builds the left tree from enabled cost centers, grouped by parent id. It handles
 * toolbar actions for quick add, batch profit center setting, syncing source rows into the entry
 * table and recomputing long numbers and full names. It also rewrites exported Excel files to fill
 * in the source type columns. Three pieces of state are shared between events: childNodes lives
 * only inside refreshNode, ISSHOW_SOURCEDATA is set by the data provider and read in
 * afterBindData, and the page cache "count" is summed in afterQueryOfExport, read by getHeadIndex
 * and then removed in afterExportFile.
 */
package kd.bos.orgview.costcenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class CostCenterTreeListPlugin extends StandardTreeListPlugin {

	private final Log logger = LogFactory.getLog(CostCenterTreeListPlugin.class);
	private static final String APPID_SCA = "0DDNKGUZRMR8";
	private static final String APPID_ACA = "0YH2ZWPSCB+4";
	/**
	 * Set by the data provider after each non-empty page, depending on whether the rows carry
	 * "entryentity.id". afterBindData fills the source-data column only when this is TRUE, so
	 * nothing is looked up before the first page is fetched.
	 */
	private Boolean ISSHOW_SOURCEDATA = Boolean.FALSE;
	private static final String BTNENTRYDATA = "btnentrydata";
	private static final String LONG_NUMBER_UPDATE = "numberupdate";
	/**
	 * Id of the tree's root node. getCurTreeData and hasChildNodes translate it to "0", the key
	 * under which cost centers with no parent are stored.
	 */
	private static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
	/**
	 * Maps a parent id string to its child row maps, each holding id, number, name, text,
	 * parentid, longnumber and isleaf. It is null except inside refreshNode: initTreeData fills it
	 * and refreshNode clears it, so getCurTreeData and hasChildNodes, which dereference it, may
	 * only run in between.
	 */
	private Map<String, List<Map<String, String>>> childNodes = null;

	private static final String BATCH_SET_PROFIT_CENTER = "batchsetprofitcenter";

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent event) {
		super.beforeShowBill(event);
		// 判断要打开的单据定位的成本中心是否处于禁用状态
		BillShowParameter parameter = event.getParameter();
		// 获取传递的自定义参数
		Map<String, Object> customParams = parameter.getCustomParams();
		// Only bills opened with a preset tree parent are checked; any other bill opens unchanged.
		if (!customParams.containsKey("tree_parent_id")) {
			return;
		}
		Object parentParam = customParams.get("tree_parent_id");
		if (parentParam == null || !(parentParam instanceof Map)) {
			return;
		}
		Map<String, Object> parentParamMap = (Map<String, Object>) parentParam;
		Object value = parentParamMap.get("value");
		if (value == null) {
			return;
		}
		// The filter matches only an enabled cost center with the given id. A disabled or missing
		// parent yields null, and the parameter is then removed so the bill opens without it. The
		// value must be numeric text, otherwise Long.valueOf throws.
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter idFilter = new QFilter("id", "=", Long.valueOf(value.toString()));
		QFilter[] filters = {enableFilter, idFilter};
		DynamicObject parentObj = BusinessDataServiceHelper
				.loadSingleFromCache("bos_costcenter", "enable", filters);
		if (parentObj == null) {
			customParams.remove("tree_parent_id");
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// The close button returns before the base handler runs.
		if ("tblclose".equalsIgnoreCase(evt.getItemKey().toLowerCase())) {
			return;
		}
		super.beforeItemClick(evt);
		switch (evt.getItemKey().toLowerCase()) {
			case "btnbatchcreatecostcenter":
				// New permission is checked for the bos_costcenter entity under the app id
				// resolved by getAppId. Without it the quick-add form is not opened and no message
				// is shown here.
				if (PermissionServiceHelper.hasNewPermission(RequestContext.getOrCreate().getCurrUserId(), this.getAppId(),
						"bos_costcenter")) {
					this.showOrgUnitEdit();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		if ("searchup".equals(operate.getOperateKey())) {
			// 查找成本中心映射配置
			ListSelectedRowCollection selectedRows = args.getListSelectedData();
			// An empty selection returns without cancelling the operation and without a tip.
			if (CollectionUtils.isEmpty(selectedRows)) {
				return;
			}
			Object[] selectCostCenterIds = selectedRows.getPrimaryKeyValues();
			// Finds every source map record that points at any selected cost center. The found ids
			// are passed to the opened list as the custom parameter "costCenterMapIds", with its
			// filter panels hidden.
			QFilter qFilter = new QFilter("costcenter", "in", Arrays.asList(selectCostCenterIds));
			List<Object> costCenterMapIds = QueryServiceHelper
					.queryPrimaryKeys("bos_costcentersourcemap", qFilter.toArray(), null, -1);
			if (CollectionUtils.isEmpty(costCenterMapIds)) {
				// 增加提示，所选成本中心未关联有成本中心映射配置
				this.getView().showTipNotification(ResManager
						.loadKDString("所选成本中心未关联有成本中心映射配置。", "CostCenterTreeListPlugin_1", "bd-assistant-formplugin"));
			} else {
				ListShowParameter listShowParameter = new ListShowParameter();
				listShowParameter.setBillFormId("bos_costcentersourcemap");
				listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				listShowParameter.setShowFilter(false);
				listShowParameter.setShowQuickFilter(false);
				listShowParameter.setCustomParam("costCenterMapIds", costCenterMapIds);
				this.getView().showForm(listShowParameter);
			}
		} else if (BATCH_SET_PROFIT_CENTER.equals(operate.getOperateKey())) {
			// 批量设置利润中心
			this.beforeBatchSetProfitCenter(args);
		}
	}

	/**
	 * Cancels the operation when the selection is empty, when the selected rows span more than one
	 * accounting org, or when no row is found. Otherwise it opens a modal form with the ids and
	 * the shared org id. The close callback is routed through closedCallBack to
	 * afterBatchSetProfitCenter.
	 */
	public void beforeBatchSetProfitCenter(BeforeDoOperationEventArgs args) {
		ListSelectedRowCollection billListSelectedRowCollection = args.getListSelectedData()
				.getBillListSelectedRowCollection();
		if (billListSelectedRowCollection == null || billListSelectedRowCollection.isEmpty()) {
			args.setCancel(true);
			return;
		}

		// 判断要更新的成本中心是否属于同一核算组织
		List<Object> costCenterIdList = new ArrayList<>(billListSelectedRowCollection.size());
		for (ListSelectedRow listSelectedRow : billListSelectedRowCollection) {
			Object primaryKey = listSelectedRow.getPrimaryKeyValue();
			costCenterIdList.add(primaryKey);
		}

		if (!this.validateOrgSame(costCenterIdList)) {
			// 请选择相同的“对应核算组织”的成本中心批量录入利润中心。
			args.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请选择相同的“对应核算组织”的成本中心批量录入利润中心。",
					"CostCenterTreeListPlugin_13", "bd-assistant-formplugin"));
			return;
		}

		// 查询成本中心对应的核算组织
		DynamicObject costCenter = QueryServiceHelper.queryOne("bos_costcenter",
				"accountorg", new QFilter("id", "in", costCenterIdList).toArray());

		if (costCenter == null) {
			args.setCancel(true);
			return;
		}

		long orgId = costCenter.getLong("accountorg");

		// 打开表单批量设置利润中心
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bos_batch_set_profit");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("costCenterIdList", costCenterIdList);
		// 传成本中心对应核算组织
		formShowParameter.setCustomParam("org", String.valueOf(orgId));

		formShowParameter
				.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "batchSetProfitCenterCall"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 验证是否是同一核算组织
	 */
	protected boolean validateOrgSame(List<Object> costCenterIdList) {
		// Returns false for an empty list or when no rows are found. The first row sets the
		// reference org and every later row must equal it. Example: orgs [100, 100, 200] returns
		// false at the third row, and a single row returns true. Ids with no matching row are
		// simply not compared.
		if (costCenterIdList == null || costCenterIdList.isEmpty()) {
			return false;
		}
		DynamicObjectCollection costCenterCollection = QueryServiceHelper.query("bos_costcenter",
				"accountorg", new QFilter("id", "in", costCenterIdList).toArray());

		if (costCenterCollection == null || costCenterCollection.isEmpty()) {
			return false;
		}

		long orgId = 0L;
		for (int i = 0; i < costCenterCollection.size(); i++) {
			if (i == 0) {
				orgId = costCenterCollection.get(i).getLong("accountorg");
				continue;
			}
			if (orgId != costCenterCollection.get(i).getLong("accountorg")) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The two checks are independent; an item key matches at most one of them.
		if (BTNENTRYDATA.equals(evt.getItemKey())) {
			// 同步成本中心分录数据
			this.updateCostCenterEntryData();
		}
		if (LONG_NUMBER_UPDATE.equals(evt.getItemKey())) {
			// 更新成本中心父级下所有的长编码
			this.updateCostCenterLongNumber();
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Boolean.TRUE.equals also treats a null flag as false.
		if (!Boolean.TRUE.equals(ISSHOW_SOURCEDATA)) {
			return;
		}
		this.setSourceData();
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		// Rebuilds childNodes from the database on every refresh. It then builds the whole subtree
		// under the node recursively and releases the map at the end.
		this.initTreeData();
		List<TreeNode> treeNodes = this.getTreeChildren(e.getNodeId().toString());
		e.setChildNodes(treeNodes);
		// 清空childNodes
		this.childNodes = null;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// 增加树形列表的隔离规则
		String costCenter_isolateByOrg = CostCenterTreeUtils.getCadBgParamForString("CostCenter_IsolateByOrg", "0");
		// 根据集团过滤成本中心
		String costCenterFilterByCorporation = CostCenterTreeUtils.getCadBgParamForString("ccfbcorporation", "0");

		// 当前组织ID
		long orgId = RequestContext.getOrCreate().getOrgId();
		//存放组织
		Set<Long> orgSet = new HashSet<>(32);
		// 默认按照编码排序
		e.setOrderBy("number asc");
		if (!"bos_costcenter_treelist".equals(this.getView().getFormShowParameter().getFormId())) {
			return;
		}
		if ("1".equals(costCenter_isolateByOrg)) {
			// 判断是否是成本组织
			boolean account = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
			if (!account) {
				//如果归属组织不是成本组织，向上找第一个成本组织
				Map<Long, Long> directSuperiorOrg = OrgUnitServiceHelper.getDirectSuperiorOrg("10", Collections.singletonList(orgId));
				// When no superior is returned, orgId becomes 0, and the filter then matches only
				// cost centers whose accountorg is 0.
				if (directSuperiorOrg != null && directSuperiorOrg.containsKey(orgId)) {
					//找到向上找第一个成本组织
					orgId = directSuperiorOrg.get(orgId);
				} else {
					// 找不到成本组织
					orgId = 0L;
				}
			}
			// orgSet holds exactly one org in this branch.
			orgSet.add(orgId);
			//按核算组织过滤成本中心
			e.getQFilters().add(new QFilter("accountorg", "in", orgSet));
		} else if ("1".equals(costCenterFilterByCorporation)) {
			//找当前组织及其上级组织的归属集团
			List<Long> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("15", orgId);
			allSuperiorOrgs.add(orgId);
			DynamicObjectCollection collection = QueryServiceHelper.query("bos_org", "belongcorporation",
					new QFilter("id", "in", allSuperiorOrgs).toArray());
			// belongcorporation may arrive as a loaded object or as a raw Long. Both forms
			// contribute their id, and any other type is ignored.
			for (DynamicObject org : collection) {
				Object belongcorporation = org.get("belongcorporation");
				if (belongcorporation instanceof DynamicObject) {
					orgSet.add(((DynamicObject) belongcorporation).getLong("id"));
				} else if (belongcorporation instanceof Long) {
					orgSet.add((Long) belongcorporation);
				}
			}
			//去掉空的归属集团
			orgSet.remove(0L);
			e.getQFilters().add(new QFilter("accountorg", "in", orgSet));
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);

		// 注册listdataProvider,查询数据
		args.setListDataProvider((new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection rows = super.getData(start, limit);
				if (rows.isEmpty()) {
					return rows;
				}
				ISSHOW_SOURCEDATA = rows.get(0).getDataEntityType().getProperties()
						.containsKey("entryentity.id") ? Boolean.TRUE : Boolean.FALSE;
				return rows;
			}
		}));
	}

	/**
	 * 弹出快速新增页面
	 */
	private void showOrgUnitEdit() {
		// Opens the quick-add form modally. Its close is handled in closedCallBack under the
		// action id "bos_costcenter_quickadd".
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("bos_costcenter_quickadd");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("快速新增", "CostCenterTreeListPlugin_2", "bd-assistant-formplugin"));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "bos_costcenter_quickadd"));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		if ("bos_costcenter_quickadd".equals(event.getActionId())) {
			Object returnData = event.getReturnData();
			if (returnData == null) {
				return;
			}
			// The quick-add form must return a Map. The presence of the "ischanged" key, whatever
			// its value, triggers the full refresh.
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			if (!returnDataMap.containsKey("ischanged")) {
				return;
			}

			// 全部刷新下
			TreeNode rootNode = this.getTreeModel().getRoot();
			ITreeListView tv = this.getTreeListView();
			tv.getTreeView().focusNode(rootNode);
			tv.getTreeModel().setCurrentNodeId(rootNode.getId());
			tv.refresh();
		} else if ("batchSetProfitCenterCall".equals(event.getActionId())) {
			this.afterBatchSetProfitCenter(event);
		}
	}

	protected void afterBatchSetProfitCenter(ClosedCallBackEvent arg) {
		// Return data is expected to be a Boolean. Null or false, such as a form closed without
		// saving, does nothing.
		Boolean success = (Boolean) arg.getReturnData();
		if (success == null || !success) {
			return;
		}
		// 批量设置利润中心成功。
		this.getView().showSuccessNotification(ResManager.loadKDString("批量设置利润中心成功。", "CostCenterTreeListPlugin_14", "bd-assistant-formplugin"));

		// Refreshes both the list rows and the left tree so the new profit centers show in both.
		this.getView().invokeOperation("refresh");
		ITreeListView listView = getTreeListView();
		listView.refresh();
	}

	/**
	 * 根据父节点ID获取对应的树形列表
	 *
	 * @param nodeId 父节点ID
	 */
	private List<TreeNode> getTreeChildren(String nodeId) {
		// Builds one TreeNode per child map under nodeId. A missing parentid becomes "0". isleaf
		// is parsed with Boolean.parseBoolean, so only text equal to "true" (any case) counts as
		// true, and a missing value means leaf. Example: childNodes {"0":[A], "A":[B]} with
		// A.isleaf "false" gives a non-leaf A holding B.
		List<TreeNode> treeNodes = new ArrayList<>(16);
		TreeNode treeNode;
		List<Map<String, String>> curData = this.getCurTreeData(nodeId);
		if (curData == null || curData.size() == 0) {
			return treeNodes;
		}
		for (Map<String, String> entry : curData) {
			treeNode = new TreeNode();
			treeNode.setId(entry.get("id"));
			treeNode.setParentid(entry.get("parentid") != null ? entry.get("parentid") : "0");
			treeNode.setText(entry.get("name"));
			treeNode.setLongNumber(entry.get("longnumber"));

			boolean isLeaf = true;
			if (entry.get("isleaf") != null) {
				isLeaf = Boolean.parseBoolean(entry.get("isleaf"));
			}

			// Entries flagged as non-leaf that also have entries in childNodes are parents (not leaves),
			// with subtrees built recursively from the same map. Every other entry is a leaf.
			if (!isLeaf && this.hasChildNodes(entry.get("id"))) {
				treeNode.setLeaf(false);
				treeNode.addChildren(this.getTreeChildren(entry.get("id")));
			} else {
				treeNode.setLeaf(true);
			}
			treeNodes.add(treeNode);
		}
		return treeNodes;
	}

	/**
	 * 获取当前节点的子节点的树形列表
	 *
	 * @param nodeId 节点ID
	 */
	private List<Map<String, String>> getCurTreeData(String nodeId) {
		// The root node's id is stored under "0". An id with no children returns null, which the
		// caller treats as empty.
		String parentId = ROOTNODEID.equals(nodeId) ? "0" : nodeId;
		return this.childNodes.get(parentId);
	}

	/**
	 * 判断节点下是否有已加载的子节点
	 *
	 * @param nodeId 节点ID
	 */
	private Boolean hasChildNodes(String nodeId) {
		// Uses the same root translation as getCurTreeData. It returns TRUE only for a non-empty
		// child list.
		String parentId = ROOTNODEID.equals(nodeId) ? "0" : nodeId;
		List<Map<String, String>> child = this.childNodes.get(parentId);
		if (child != null && child.size() != 0) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * 初始化树数据，以list方式放入childNodes Map中
	 */
	private void initTreeData() {
		// Replaces any previous map, so each refresh starts from a fresh load.
		this.childNodes = new HashMap<>(16);
		// 构造树列表所需的数据结构中的子节点
		QFilter qfEnable = new QFilter("enable", "=", '1');
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		//是否过滤左树
		boolean isFilterLeftTree = false;
		if (listShowParameter.isLookUp()) {
			//实现过滤左树功能
			ITreeListView treeView = this.getTreeListView();
			ITreeModel treeModel = treeView.getTreeModel();
			// 过滤左树的子节点
			List<QFilter> treeFilter = treeModel.getTreeFilter();
			if (treeFilter != null && treeFilter.size() > 0) {
				isFilterLeftTree = true;
				treeFilter.forEach(s -> qfEnable.and(s));
			}
		}
		Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bos_costcenter",
				"id,number,name,parent,longnumber,isleaf",
				new QFilter[]{qfEnable},
				"number asc");
		DynamicObject val = null;
		Map<String, String> map = null;
		List<Map<String, String>> curChild = null;
		// parentIds gathers each loaded row's parent id and loadIds each loaded id. Their
		// difference is the set of parents that the filter left out.
		Set<Long> parentIds = new HashSet<>(16);
		Set<Long> loadIds = new HashSet<>(16);
		for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
			val = entry.getValue();
			map = new HashMap<>(16);
			map.put("id", val.getString("id"));
			map.put("number", val.getString("number"));
			map.put("name", val.getString("name"));
			map.put("text", val.getString("name"));
			// Top-level rows get parentid "0", matching the key used for ROOTNODEID.
			map.put("parentid", val.getDynamicObject("parent") != null
					? val.getDynamicObject("parent").getString("id")
					: "0");

			map.put("longnumber", val.getString("longnumber"));
			map.put("isleaf", val.getString("isleaf"));
			if (val.getDynamicObject("parent") != null) {
				parentIds.add(val.getDynamicObject("parent").getLong("id"));
			}
			loadIds.add(val.getLong("id"));
			// Fetches or creates the parent's list. The put stores a newly created list and is
			// harmless for an existing one.
			curChild = this.childNodes.get(map.get("parentid"));
			if (curChild == null) {
				curChild = new ArrayList<>();
			}
			curChild.add(map);
			//注意：childNodes的Key（父Id）对应上面一级的ID
			this.childNodes.put(map.get("parentid"), curChild);
		}
		//如果对基础资料左树过滤的条件过滤后，树缺少父节点，需要寻找到有权限的上级
		if (listShowParameter.isLookUp() && isFilterLeftTree) {
			// Only ancestors not already loaded are passed on.
			parentIds.removeAll(loadIds);
			//若仍然有父节点需要加载则加载出来
			this.buildParentNode(parentIds, 0);
		}
	}

	/**
	 * Loads the given ancestor ids without the enable or tree filters and files them under their
	 * own parents in childNodes. It then recurses on their parents that were not in this batch.
	 * Example: filtered leaf L whose parent P was filtered out and whose grandparent G is a root.
	 * Call 0 loads P, call 1 loads G under "0", and call 2 receives an empty set and returns.
	 */
	private void buildParentNode(Set<Long> parentIds, int count) {
		//设置最大递归层级，防止异常时死循环
		if (parentIds == null || parentIds.size() == 0 || count > 50) {
			return;
		}
		QFilter idFilter = new QFilter("id", "in", parentIds);
		Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bos_costcenter",
				"id,number,name,parent,longnumber,isleaf", idFilter.toArray(), "number asc");
		parentIds = new HashSet<>(16);
		// 本次加载出来的节点ID
		Set<Long> loadIds = new HashSet<>(16);
		for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
			DynamicObject val = entry.getValue();
			Map<String, String> map = new HashMap<>(16);
			map.put("id", val.getString("id"));
			map.put("number", val.getString("number"));
			map.put("name", val.getString("name"));
			map.put("text", val.getString("name"));
			map.put("parentid",
					val.getDynamicObject("parent") != null ? val.getDynamicObject("parent").getString("id") : "0");
			if (val.getDynamicObject("parent") != null) {
				parentIds.add(val.getDynamicObject("parent").getLong("id"));
			}
			loadIds.add(val.getLong("id"));
			map.put("longnumber", val.getString("longnumber"));
			map.put("isleaf", val.getString("isleaf"));

			this.childNodes.computeIfAbsent(map.get("parentid"), s -> new ArrayList<>()).add(map);
		}
		count = count + 1;
		parentIds.removeAll(loadIds);
		this.buildParentNode(parentIds, count);
	}

	/**
	 * 导出查询后回调接口
	 */
	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		// Sums the number of exported sheet rows into the page cache. This runs once per query
		// batch, so totals add up across batches.
		super.afterQueryOfExport(e);
		// 拿不到rows值，缓存一下数据量
		DynamicObject[] queryValues = e.getQueryValues();
		int count = 0;
		if (queryValues != null && queryValues.length > 0) {
			try {
				// Each bill adds its entry count, or 1 when it has no entries. Example: three
				// bills with 2, 0 and 4 entries add 7. Any exception falls back to the number of
				// bills.
				for (DynamicObject dynamicObject : queryValues) {
					DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
					if (entryEntity != null && entryEntity.size() > 0) {
						count += entryEntity.size();
					} else {
						count++;
					}
				}
			} catch (Exception ex) {
				count = queryValues.length;
				//忽略
			}
		}
		this.cacheCount(count);
	}

	/**
	 * Adds to the cached total. Example: cached "7" plus 5 stores "12". A missing or empty value
	 * starts from 0.
	 */
	private void cacheCount(int count) {
		String currCount = this.getPageCache().get("count");
		if (StringUtils.isEmpty(currCount)) {
			currCount = "0";
		}
		int total = Integer.parseInt(currCount) + count;
		this.getPageCache().put("count", String.valueOf(total));
	}

	@Override
	public void afterExportFile(ExportFileEvent e) {
		// Reopens the exported workbook and locates the header row from the cached row count. It
		// maps the header cells to property keys, loads all source rows and their data in batches,
		// fills the cells row by row, and writes the result back into the same file.
		super.afterExportFile(e);
		File file = e.getFile();
		if (file == null) {
			return;
		}
		// 需要匹配的属性名
		String id = "ID";
		String number = ResManager.loadKDString("编码", "CostCenterTreeListPlugin_3", "bd-assistant-formplugin");
		String orgDuty = ResManager.loadKDString("类型", "CostCenterTreeListPlugin_4", "bd-assistant-formplugin");
		String sourceTypeObj = ResManager.loadKDString("来源类型", "CostCenterTreeListPlugin_5", "bd-assistant-formplugin");
		String dataNum = ResManager.loadKDString("来源数据.编码", "CostCenterTreeListPlugin_6", "bd-assistant-formplugin");
		String dataName = ResManager.loadKDString("来源数据.名称", "CostCenterTreeListPlugin_7", "bd-assistant-formplugin");
		String srcTypeNum = ResManager.loadKDString("来源类型.编码", "CostCenterTreeListPlugin_8", "bd-assistant-formplugin");
		String srcTypeName = ResManager.loadKDString("来源类型.名称", "CostCenterTreeListPlugin_9", "bd-assistant-formplugin");
		try (FileInputStream fis = new FileInputStream(file)) {
			Workbook wb = new XSSFWorkbook(fis);
			Sheet sheet = wb.getSheetAt(0);
			// 需要匹配的属性名和表头的列index
			Map<String, Integer> propNumMap = new HashMap<>();
			// 表头行index
			int headIndex = this.getHeadIndex(sheet);
			// The total covers this export only; the next export counts its own rows.
			this.getPageCache().remove("count");
			// 定义各个缓存，批量查询
			Map<String, List<DynamicObject>> costCenterSrcMap = new HashMap<>();
			Set<Object> srcTypeSet = new HashSet<>();
			Set<String> srcTypeNumSet = new HashSet<>();
			// 批量加载来源类型的数据,影响执行时间
			this.getBatchSrcMap(sheet, headIndex, costCenterSrcMap, srcTypeSet, srcTypeNumSet);
			Map<String, String> orgDutyMap = getBatchOrgDuty(costCenterSrcMap);
			Map<String, DynamicObject> srcTypeMap = this.getSrcTypeMap(srcTypeSet, srcTypeNumSet);

			// 记录当前成本中心编号对应的来源类型列表(防止合并分录中的数据无法填充)
			int currNumIndex = 0;
			List<DynamicObject> currListData = null;
			// 行
			for (int i = 0; sheet.getRow(i) != null; i++) {
				Row row = sheet.getRow(i);
				if (i == headIndex) {
					for (int colNum = 0; colNum < row.getLastCellNum(); colNum++) {
						Cell cell = row.getCell(colNum);
						if (cell != null) {
							String colName = cell.getStringCellValue();
							String[] colNameArr = colName.split("#");
							if (colNameArr.length == 1) {
								String[] colPropNameArr = colNameArr[0].split("\\*");
								String propNum = colPropNameArr[colPropNameArr.length - 1];
								if (id.equals(propNum)) {
									propNumMap.put("entryid", cell.getColumnIndex());
								} else if (number.equals(propNum)) {
									propNumMap.put("number", cell.getColumnIndex());
								} else if (orgDuty.equals(propNum)) {
									propNumMap.put("orgduty", cell.getColumnIndex());
								} else if (sourceTypeObj.equals(propNum)) {
									propNumMap.put("sourcetypeobj", cell.getColumnIndex());
								} else if (dataNum.equals(propNum)) {
									propNumMap.put("dataNum", cell.getColumnIndex());
								} else if (dataName.equals(propNum)) {
									propNumMap.put("dataName", cell.getColumnIndex());
								} else if (srcTypeNum.equals(propNum)) {
									propNumMap.put("srcTypeNum", cell.getColumnIndex());
								} else if (srcTypeName.equals(propNum)) {
									propNumMap.put("srcTypeName", cell.getColumnIndex());
								}
							} else {
								String propNum = colNameArr[1].trim();
								this.fillPropNumMap(propNumMap, cell, propNum);
							}
						}
					}
				}
				// 获取该行的匹配数据
				if (i > headIndex) {
					if (row == null) {
						continue;
					}
					// A row with a number cell starts a new cost center: it records its row index
					// and source list and uses the first source entry. Rows without a number
					// continue the merged entries at offset i - currNumIndex. Example: number row
					// 5 with 3 sources; rows 6 and 7 take entries 1 and 2, and row 8 gets nothing.
					Cell numberCell = propNumMap.get("number") != null
							? row.getCell(propNumMap.get("number"))
							: null;
					DynamicObject costCenterSource = null;
					if (numberCell != null) {
						List<DynamicObject> costCenterSourceList = costCenterSrcMap.get(numberCell.getStringCellValue());
						currNumIndex = i;
						currListData = costCenterSourceList;
						if (costCenterSourceList != null && !costCenterSourceList.isEmpty()) {
							costCenterSource = costCenterSourceList.get(0);
						}
						// 填充类型
						this.setCellEntryValue(row, propNumMap.get("orgduty"), orgDutyMap.get(numberCell.getStringCellValue()));
					} else if (currListData != null && !currListData.isEmpty()
							&& currListData.size() > i - currNumIndex) {
						costCenterSource = currListData.get(i - currNumIndex);
					}

					// 填充来源数据的数据
					if (costCenterSource != null) {
						// The data id is looked up in srcTypeMap, which is keyed by id strings
						// gathered across all source entities.
						DynamicObject data = srcTypeMap.get(costCenterSource.getString("data"));
						if (data != null) {
							this.setCellEntryValue(row, propNumMap.get("dataNum"), data.getString("dataNum"));
							this.setCellEntryValue(row, propNumMap.get("dataName"), data.getString("dataName"));
						}
						this.setCellEntryValue(row, propNumMap.get("entryid"), costCenterSource.getString("entryid"));
						this.setCellEntryValue(row, propNumMap.get("sourcetypeobj"), costCenterSource.getString("sourcetypeobj"));
						this.setCellEntryValue(row, propNumMap.get("srcTypeNum"), costCenterSource.getString("srcTypeNum"));
						this.setCellEntryValue(row, propNumMap.get("srcTypeName"), costCenterSource.getString("srcTypeName"));
					}
				}
			}
			// The workbook was fully read from the input stream, so the same file can be
			// overwritten here. An IOException is only logged.
			FileOutputStream out = new FileOutputStream(file);
			wb.write(out);
			wb.close();
			out.close();
		} catch (IOException ex) {
			logger.error(ex.getMessage());
		}
	}

	/**
	 * Runs one query for every number in the map keys, including numbers mapped to null, and
	 * returns number to org duty name.
	 */
	private Map<String, String> getBatchOrgDuty(Map<String, List<DynamicObject>> costCenterSrcMap) {
		Map<String, String> orgDutyMap = new HashMap<>(16);
		if (costCenterSrcMap == null || costCenterSrcMap.isEmpty()) {
			return orgDutyMap;
		}
		Set<String> costCenterNumSet = costCenterSrcMap.keySet();
		DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter",
				"number, orgduty.name AS orgduty", new QFilter[]{new QFilter("number", "in", costCenterNumSet)});
		costCenters.forEach(e -> {
			orgDutyMap.put(e.getString("number"), e.getString("orgduty"));
		});
		return orgDutyMap;
	}

	/**
	 * Maps property keys from "#" headers to the internal column keys used when filling cells; for
	 * example "data.number" becomes "dataNum". Unknown keys are ignored.
	 */
	private void fillPropNumMap(Map<String, Integer> propNumMap, Cell cell, String propNum) {
		switch (propNum) {
			case "number":
				propNumMap.put("number", cell.getColumnIndex());
				break;
			case "orgduty":
				propNumMap.put("orgduty", cell.getColumnIndex());
				break;
			case "entryid":
				propNumMap.put("entryid", cell.getColumnIndex());
				break;
			case "sourcetypeobj":
				propNumMap.put("sourcetypeobj", cell.getColumnIndex());
				break;
			case "data.number":
				propNumMap.put("dataNum", cell.getColumnIndex());
				break;
			case "data.name":
				propNumMap.put("dataName", cell.getColumnIndex());
				break;
			case "sourcetype.number":
				propNumMap.put("srcTypeNum", cell.getColumnIndex());
				break;
			case "sourcetype.name":
				propNumMap.put("srcTypeName", cell.getColumnIndex());
				break;
			default:
				break;
		}
	}

	/**
	 * Runs one query per source type number, using that number as the entity to query and
	 * filtering by all collected data ids. Results are keyed by id string.
	 */
	private Map<String, DynamicObject> getSrcTypeMap(Set<Object> srcTypeSet, Set<String> srcTypeNumSet) {
		// 通过 srcTypeNumSet 获取基础资料编码和名称
		Map<String, DynamicObject> srcTypeMap = new HashMap<>();
		for (String srcTypeNum : srcTypeNumSet) {
			DynamicObjectCollection datas = QueryServiceHelper.query(srcTypeNum,
					"id,number AS dataNum, name AS dataName",
					new QFilter[]{new QFilter("id", "in", srcTypeSet)});
			datas.forEach(e -> {
				srcTypeMap.put(e.getString("id"), e);
			});
		}
		return srcTypeMap;
	}

	/**
	 * First pass over the sheet. It finds the number column in the header row and collects the
	 * number text of every later row. It then loads all source rows for those numbers in one
	 * query, grouped by cost center number, and gathers their data ids and source type numbers for
	 * the later lookups.
	 */
	private void getBatchSrcMap(Sheet sheet,
								int headIndex,
								Map<String, List<DynamicObject>> costCenterSrcMap,
								Set<Object> srcTypeSet,
								Set<String> srcTypeNumSet) {
		// 需要匹配的编码列名
		String propNumber = ResManager.loadKDString("编码", "CostCenterTreeListPlugin_3", "bd-assistant-formplugin");
		List<String> numberList = new ArrayList<>();
		int numberIndex = 0;
		// The bound is getLastRowNum inclusive, since it is zero-based.
		for (int i = 0; i <= sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);

			if (i == headIndex) {
				for (int colNum = 0; colNum < row.getLastCellNum(); colNum++) {
					Cell cell = row.getCell(colNum);
					if (cell != null) {
						String colName = cell.getStringCellValue();
						String[] colNameArr = colName.split("#");
						if (colNameArr.length == 1) {
							String[] colPropNameArr = colNameArr[0].split("\\*");
							String propNum = colPropNameArr[colPropNameArr.length - 1];
							if (propNumber.equals(propNum)) {
								// 编码
								numberIndex = cell.getColumnIndex();
								// The first matching header wins. If no header matches,
								// numberIndex stays at column 0.
								break;
							}
						} else {
							String propNum = colNameArr[1].trim();
							if ("number".equals(propNum)) {
								// 编码
								numberIndex = cell.getColumnIndex();
								break;
							}
						}
					}
				}
			}
			// 获取该行的匹配数据
			if (i > headIndex) {
				// 获取该行的编码
				Cell numberCell = row.getCell(numberIndex);
				if (numberCell != null) {
					numberList.add(numberCell.getStringCellValue());
				} else {
					logger.info(String.format("numberCell = null，i=%s，headIndex=%s，numberIndex=%s",
							i,
							headIndex,
							numberIndex
					));
				}
			}
		}
		QFilter[] filters = {new QFilter("costcenter.number", "in", numberList)};
		String selectFields = "id AS entryid,costcenter.number AS costCenterNum,sourcetype.name AS sourcetypeobj,data AS data,sourcetype.number AS srcTypeNum,sourcetype.name AS srcTypeName";
		DynamicObjectCollection costCenterSources = QueryServiceHelper.query("bos_costcentersource",
				selectFields, filters);
		for (DynamicObject costCenterSource : costCenterSources) {
			costCenterSrcMap.computeIfAbsent(costCenterSource.getString("costCenterNum"), s -> new ArrayList<>()).add(costCenterSource);
			srcTypeSet.add(costCenterSource.get("data"));
			if (!StringUtils.isEmpty(costCenterSource.getString("srcTypeNum"))) {
				// 记录来源类型的编码，用于查询来源数据
				srcTypeNumSet.add(costCenterSource.getString("srcTypeNum"));
			}
		}

		// 无来源数据的编码对应 null
		for (String number : numberList) {
			if (costCenterSrcMap.containsKey(number)) {
				continue;
			}
			costCenterSrcMap.put(number, null);
		}
	}

	/**
	 * The header is the row sitting count rows above the last row. Example: last row index 12 and
	 * a count of 10 give header index 2 and data rows 3 to 12. Without a cached count, row 0 is
	 * used.
	 */
	private int getHeadIndex(Sheet sheet) {
		if (this.getPageCache().get("count") == null) {
			return 0;
		}

		int count = Integer.parseInt(this.getPageCache().get("count"));
		// 获取当前sheet的最后一行
		int lastRowNum = sheet.getLastRowNum();
		// 表头行
		int headIndex = lastRowNum - count;
		return headIndex;
	}

	private void setCellEntryValue(Row row, Integer cellIndex, String propValue) {
		// A null index means the export has no such column, so nothing is written. A missing cell
		// is created first.
		if (cellIndex == null) {
			return;
		}
		Cell currCell = row.getCell(cellIndex);
		if (currCell == null) {
			currCell = row.createCell(cellIndex);
		}
		currCell.setCellValue(propValue);
	}

	/**
	 * The lowercased app number picks the app id for the permission check. Apps other than "sca"
	 * and "aca" use the default id.
	 */
	private String getAppId() {
		String appId = null;
		final String appNumber = this.getView().getFormShowParameter().getAppId().toLowerCase();
		switch (appNumber) {
			case "sca":
				appId = APPID_SCA;
				break;
			case "aca":
				appId = APPID_ACA;
				break;
			default:
				// 兼容基础引用 按原生流程走
				appId = "83bfebc8000037ac";
		}
		return appId;
	}

	/**
	 * Fills the "sourcedata" column for the rows on the current page. It reads entry ids from the
	 * page, joins their source types to get each entity, then reads the data names from those
	 * entities. Rows with no name found are left unchanged.
	 */
	private void setSourceData() {
		// 获取界面所有行
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
		if (rows.isEmpty()) {
			return;
		}

		// 查询来源类型及其业务实体
		DataSet sourceTypeDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getSourceType",
				"bos_costcentersourcetype", "id,bizobject", null, null, 100);

		// 获取列表数据包(分录Id，来源类型id，来源数据id)
		QFilter[] filters = {
				new QFilter("entryentity.id", "in", rows.getEntryPrimaryKeyValues()),
				new QFilter("entryentity.id", ">", 0L)
		};
		DataSet entryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".sourceDataSet",
				"bos_costcenter",
				"entryentity.id entryid,entryentity.sourcetype sourcetypeid,entryentity.data dataid",
				filters, null);
		// 关联来源类型,获得来源类型对应的业务实体(分录Id，来源类型id，来源数据id，业务实体)
		entryDataSet = entryDataSet.leftJoin(sourceTypeDataSet.copy())
				.on("sourcetypeid", "id")
				.select(new String[]{"entryid", "sourcetypeid", "dataid"},
						new String[]{"bizobject"})
				.finish();
		entryDataSet = this.getSourceTypeDataSet(entryDataSet, sourceTypeDataSet);
		if (entryDataSet == null) {
			return;
		}
		// 获取Id和名字对应关系
		Map<Long, String> result = new HashMap<>(16);
		Iterator<kd.bos.algo.Row> it = entryDataSet.iterator();
		while (it.hasNext()) {
			kd.bos.algo.Row row = it.next();
			result.put(row.getLong("entryid"), row.getString("name"));
		}

		// 赋值给界面
		for (ListSelectedRow row : rows) {
			String value = result.get(row.getEntryPrimaryKeyValue());
			if (StringUtils.isEmpty(value)) {
				continue;
			}
			billList.setCellFieldValue("sourcedata", row.getRowKey(), value);
		}
	}

	/**
	 * 更新成本中心长编码
	 */
	private void updateCostCenterLongNumber() {
		// 查询根节点数据
		QFilter qFilter = new QFilter("parent", "=", 0L);
		DataSet updateDataSet = QueryServiceHelper.queryDataSet("queryCostCenter",
				"bos_costcenter", "id,parent,number,name", qFilter.toArray(), null);
		Map<Long, String> longNumberMap = new HashMap<>(256);
		Map<Long, String> fullNameMap = new HashMap<>(256);
		// 放所有根节点的id
		Set<Long> rootParentIds = new HashSet<>(16);
		Iterator<kd.bos.algo.Row> it = updateDataSet.iterator();
		while (it.hasNext()) {
			kd.bos.algo.Row row = it.next();
			Long id = row.getLong("id");
			String number = row.getString("number");
			String name = row.getString("name");
			longNumberMap.put(id, number);
			fullNameMap.put(id, name);
			rootParentIds.add(id);
		}
		// 获取连接符
		String longNumberDLM = CostCenterTreeUtils.getLongNumberDML();
		// 递归获取子长编码
		this.queryChildData(rootParentIds, longNumberMap, fullNameMap, longNumberDLM);

		if (longNumberMap.size() > 0) {
			QFilter idQFilter = new QFilter("id", "in", longNumberMap.keySet());
			DynamicObject[] costCenterBills = BusinessDataServiceHelper.load("bos_costcenter", "id,longnumber,fullname", idQFilter.toArray());
			for (DynamicObject costCenter : costCenterBills) {
				long costCenterId = costCenter.getLong("id");
				// Both fields are taken from the maps, which hold a value for each loaded id.
				costCenter.set("longnumber", longNumberMap.get(costCenterId));
				costCenter.set("fullname", fullNameMap.get(costCenterId));
			}
			SaveServiceHelper.update(costCenterBills);
		}
		// 更新成功
		this.getView().showSuccessNotification(ResManager.loadKDString("长编码更新成功。",
				"CostCenterTreeListPlugin_10", "bd-assistant-formplugin"));
		this.getView().invokeOperation("refresh");
	}

	/**
	 * 递归查询子长编码
	 *
	 * @param longNumberMap 放所有父元素的id和长编码
	 * @param fullNameMap   放所有父元素的id和全称
	 * @param longNumberDLM 长编码连接符
	 */
	private void queryChildData(Set<Long> parentIds, Map<Long, String> longNumberMap, Map<Long, String> fullNameMap, String longNumberDLM) {
		QFilter parentFilter = new QFilter("parent", "in", parentIds);
		DataSet levelDataSet = QueryServiceHelper.queryDataSet("queryCostCenter",
				"bos_costcenter", "id,parent,number,name", parentFilter.toArray(), null);
		if (levelDataSet == null || levelDataSet.isEmpty()) {
			return;
		}
		// 下级父元素
		Set<Long> currentParentIds = new HashSet<>(16);
		String longNumberFormat = "%s" + longNumberDLM + "%s";
		Iterator<kd.bos.algo.Row> it = levelDataSet.iterator();
		while (it.hasNext()) {
			kd.bos.algo.Row row = it.next();
			long parentId = row.getLong("parent");
			Long id = row.getLong("id");
			String number = row.getString("number");
			String name = row.getString("name");
			String parentNumber = longNumberMap.get(parentId);
			String parentName = fullNameMap.get(parentId);
			String longNumber = String.format(longNumberFormat, parentNumber, number);
			String fullName = String.format(longNumberFormat, parentName, name);
			longNumberMap.put(id, longNumber);
			fullNameMap.put(id, fullName);
			currentParentIds.add(id);
		}
		this.queryChildData(currentParentIds, longNumberMap, fullNameMap, longNumberDLM);
	}

	/**
	 * 同步成本中心分录数据
	 */
	private void updateCostCenterEntryData() {
		DBRoute route = DBRoute.of("sys");
		String strSql = "SELECT FCOSTCENTERID,FSOURCETYPEID,FDATAID,FSEQ FROM T_BAS_COSTCENTERSOURCE WHERE FCOSTCENTERID NOT IN (SELECT FID FROM T_BAS_COSTCENTERENTRY);";
		DataSet updateDataSet = DB.queryDataSet(this.getClass().getName() + ".updateCostCenterEntryData", route, strSql);
		// The count is taken on a copy so the original can still be iterated. It sizes the id
		// array, which keeps ids[index] within range for each row.
		int count = updateDataSet.copy().count("FCOSTCENTERID", false);
		Iterator<kd.bos.algo.Row> it = updateDataSet.iterator();
		long[] ids = DB.genLongIds("T_BAS_COSTCENTERENTRY", count);
		String insertSql = "INSERT INTO T_BAS_COSTCENTERENTRY(FID,FENTRYID,FSEQ,FDATAID,FSOURCETYPEID) VALUES(?,?,?,?,?);";
		List<Object[]> params = new ArrayList<>(16);
		int index = 0;
		while (it.hasNext()) {
			kd.bos.algo.Row row = it.next();
			SqlParameter[] param = {new SqlParameter(":FID", Types.BIGINT, row.getLong("FCOSTCENTERID")),
					new SqlParameter(":FENTRYID", Types.BIGINT, ids[index]),
					new SqlParameter(":FSEQ", Types.INTEGER, row.getInteger("FSEQ")),
					new SqlParameter(":FDATAID", Types.BIGINT, row.getLong("FDATAID")),
					new SqlParameter(":FSOURCETYPEID", Types.BIGINT, row.getLong("FSOURCETYPEID"))};
			params.add(param);
			index += 1;
		}
		// When no cost center is missing entries, a message is shown and nothing is inserted.
		if (params.isEmpty()) {
			// 无需同步分录数据。
			this.getView().showMessage(ResManager.loadKDString("无需同步分录数据。", "CostCenterTreeListPlugin_11", "bd-assistant-formplugin"));
			return;
		}
		DB.executeBatch(route, insertSql, params);
		this.getView().showSuccessNotification(ResManager.loadKDString("同步分录数据操作成功。",
				"CostCenterTreeListPlugin_12", "bd-assistant-formplugin"));
		this.getView().invokeOperation("refresh");
	}

	/**
	 * Builds one (id, name, bizobject) dataset per source type entity that has matching entries.
	 * The first becomes the base and the rest are unioned onto it. Returns null when none match,
	 * which makes setSourceData stop.
	 */
	private DataSet getSourceTypeDataSet(DataSet entryDataSet, DataSet sourceTypeDataSet) {
		// 获取不同的来源数据
		Iterator<kd.bos.algo.Row> it = sourceTypeDataSet.iterator();
		List<DataSet> dataSets = new ArrayList<>(3);
		DataSet data = null;
		while (it.hasNext()) {
			String entityName = it.next().getString("bizobject");
			DataSet bizObjectDataSet = this.getBizObjectDataSet(entryDataSet, entityName);
			if (bizObjectDataSet == null) {
				continue;
			}

			if (data == null) {
				data = bizObjectDataSet;
			} else {
				dataSets.add(bizObjectDataSet);
			}
		}

		if (data == null) {
			return null;
		}

		data = dataSets.isEmpty() ? data : data.union(dataSets.toArray(new DataSet[0]));

		// The join also matches on bizobject, so an id from one entity cannot pick up the name of
		// an equal id in another entity.
		entryDataSet = entryDataSet.leftJoin(data)
				.on("dataid", "id")
				.on("bizobject", "bizobject")
				.select(new String[]{"entryid", "sourcetypeid", "dataid", "bizobject"},
						new String[]{"name"}).finish();
		return entryDataSet;
	}

	/**
	 * Collects the data ids of the entries whose source type uses this entity and loads their
	 * names. It returns null when none exist, so no query is run. A constant bizobject column is
	 * added so the union and join can tell the entities apart.
	 */
	private DataSet getBizObjectDataSet(DataSet entryDataSet, String entityName) {
		DataSet data = entryDataSet.copy().filter(String.format("bizobject = '%s'", entityName));
		Set<Long> ids = new HashSet<>();
		Iterator<kd.bos.algo.Row> it = data.iterator();
		while (it.hasNext()) {
			ids.add(it.next().getLong("dataid"));
		}

		if (ids.isEmpty()) {
			return null;
		}

		// 获取来源数据 ID 名称
		QFilter[] filters = {new QFilter("id", "in", ids)};
		return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getDataSetNameById." + entityName, entityName,
				String.format("id,name,'%s' bizobject", entityName), filters, null);
	}
}

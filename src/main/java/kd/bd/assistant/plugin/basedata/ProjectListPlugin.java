/*
 * Drives a tree-list page of projects. The left tree holds project kinds under an "all" root, and
 * the right list is filtered by the selected kind, the use orgs and data rules. Kind nodes are
 * loaded for one org or, when the ParentF7 custom parameter is true, for every org the user holds
 * a permission on, and are kept as JSON in the page cache: setTreeListView and createNewData fill
 * that cache, afterBindData redraws the tree from it, and a use-org search or a change of the
 * shownumber field refills or clears it. Linking projects to a kind runs in two steps,
 * beforeDoRefProKind then closedCallBack, sharing the qualifying project ids through the page
 * cache.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bd.assistant.project.sdk.impl.ProLimitAddOnDetailPlugin;
import kd.bd.assistant.project.sdk.inter.IProLimitAddOnDetailPlugin;
import kd.bd.assistant.projectkind.ProjectKindTreeService;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 业务：项目基本信息维护
 */
public class ProjectListPlugin extends AbstractTreeListPlugin {

	private static final Log logger = LogFactory.getLog(ProjectListPlugin.class);

	private static final String KINDCACHE = "KINDCACHE";

	/**
	 * Page-cache key for the use org last picked in the filter search; beforeDoRefProKind compares
	 * each project's create org with it and falls back to getDefaultOrgId when it is blank.
	 */
	private static final String VERIFY_ORG = "verifyOrg";
	/**
	 * Page-cache key for the JSON list of project ids that passed beforeDoRefProKind, read back by
	 * refProKindCloseBack once the kind picker closes.
	 */
	private static final String REF_PRO_KIND_IDS = "refProKindIds";

	private static final String FORMBILLID = "bd_project";

	private static final String PROJECT_KIND_FORM_ID = "bd_projectkind";

	private static final String KINDID = "kindId";

	private static final String OPERATE_DELETE = "delete";

	private static final String OPERATE_NEW = "new";

	private static final String OPERATE_REFRESH = "refresh";

	private static final String OPERATE_REFPROKIND = "refprokind";

	private static final String ISLEAF = "isleaf";

	private static final String Issys = "issys";

	private static final String BD_KIND = "bd_projectkind";

	private static final String DEFAULT_TREE_SEARCH_PANNEL = "flexpanel_treebtn";

	private static final String TREE_VIEW = "treeview";

	/**
	 * Page-cache key for the JSON-serialized child nodes of the kind tree; when it is blank,
	 * setTreeListView queries the nodes again and stores them here.
	 */
	public static final String PROJECT_KIND_LIST_CACHE_KEY = "PROJECT_KIND_LIST_CACHE_KEY";

	private static final String SEARCH_USE_ORG_ID = "useorg";

	private static final String GROUP = "group";

	private static final String CREATE_ORG = "createorg";

	private static final String NUMBER = "number";

	/**
	 * Page-cache key holding "true" or "false"; raised by beforeDoOperation and the use-org
	 * search, then read and lowered by afterBindData.
	 */
	private static final String NEED_TO_REBUILD_TREE = "NEED_TO_REBUILD_TREE";

	private static final String OPERATE_PRO_KIND_ORG = "OPERATE_PRO_KIND_ORG";

	private static final String CURRENT_CHECHED_NODE_ID = "CURRENT_CHECHED_NODE_ID";

	private static final String BTN_NEW = "btnnew";

	private static final String BTN_EDIT = "btnedit";

	private static final String BTN_DEL = "btndel";

	/**
	 * Serves both as the page-cache key and as the name of the form field whose boolean value
	 * decides whether kind nodes show their number.
	 */
	private static final String SHOW_NUMBER_CACHE_KEY = "shownumber";

	/**
	 * 项目分类树服务
	 */
	private ProjectKindTreeService projectKindTreeService = new ProjectKindTreeService();

	@Override
	public void initialize() {
		super.initialize();
		// 项目分类不可在本表单进行增改删
		getView().setVisible(Boolean.FALSE, BTN_NEW, BTN_EDIT, BTN_DEL);
	}

	/**
	 * A search on a common filter whose field name starts with useorg, and which carries a value,
	 * takes that value as the new use org. The value is cached under VERIFY_ORG, the kind nodes
	 * are re-queried for that single org, and the tree is flagged so afterBindData redraws it. The
	 * superclass handler runs afterwards in every case.
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs filterClickArgs) {
		Map<String, List<Object>> currentCommonFilter = filterClickArgs.getCurrentCommonFilter();
		if (currentCommonFilter != null) {
			// Only the first field name and the first value are read, so a search with values
			// [100, 200] uses org 100.
			String fieldName = currentCommonFilter.get("FieldName").get(0).toString();
			if (StringUtils.startsWith(fieldName, SEARCH_USE_ORG_ID) && currentCommonFilter.get("Value") != null
					&& !currentCommonFilter.get("Value").isEmpty()) {
				Long useOrgId = Long.parseLong(currentCommonFilter.get("Value").get(0).toString());
				getPageCache().put(VERIFY_ORG, useOrgId.toString());
				// Boolean.parseBoolean yields false when the show-number flag has not been cached
				// yet, so nodes are then built without numbers.
				Boolean showNumber = Boolean.parseBoolean(getPageCache().get(SHOW_NUMBER_CACHE_KEY));
				List<TreeNode> childNode = this.projectKindTreeService.getChildNode(useOrgId, showNumber);
				getView().getPageCache().put(PROJECT_KIND_LIST_CACHE_KEY, SerializationUtils.toJsonString(childNode));
				getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.TRUE.toString());
			}
		}
		super.filterContainerSearchClick(filterClickArgs);
	}

	/**
	 * Pre-fills the kind-node cache before the view is bound, and does nothing for a page that is
	 * not a tree list. The list's tree filter parameter is handed to the tree service first, so
	 * its queries honour that filter.
	 */
	public void createNewData(BizDataEventArgs e) {
		if (this.getTreeListView() == null) {
			return;
		}
		long orgId = getDefaultOrgId();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		if (formShowParameter instanceof ListShowParameter) {
			this.projectKindTreeService
					.setTreeFilterParameter(((ListShowParameter) formShowParameter).getTreeFilterParameter());
		}
		Boolean showNumber = Boolean.parseBoolean(getPageCache().get(SHOW_NUMBER_CACHE_KEY));
		// ParentF7 is read as a boolean custom parameter; when it is absent the page is treated as
		// not ParentF7.
		Object parentF7Custom = this.getView().getFormShowParameter().getCustomParam("ParentF7");
		boolean isParentF7 = false;
		if (parentF7Custom != null) {
			isParentF7 = (boolean) parentF7Custom;
		}
		List<TreeNode> childNode;
		// On a ParentF7 page the nodes cover every org the current user holds the permission item
		// on for the kind entity. That can be all subordinates of the root org, see
		// getAllPermOrgsByPermItem.
		if (isParentF7) {
			List<Long> permOrgList = this.getAllPermOrgsByPermItem("15",
					String.valueOf(RequestContext.get().getCurrUserId()),
					this.getView().getFormShowParameter().getAppId(), BD_KIND, "47150e89000000ac");
			childNode = this.projectKindTreeService.getChildNodeByOrgList(permOrgList, showNumber);
		} else {
			childNode = this.projectKindTreeService.getChildNode(orgId, showNumber);
		}
		getView().getPageCache().put(PROJECT_KIND_LIST_CACHE_KEY, SerializationUtils.toJsonString(childNode));
	}

	/**
	 * Redraws the tree when the bind event comes from a ListView or when an earlier step raised
	 * NEED_TO_REBUILD_TREE. The flag is then lowered, so later binds from other sources leave the
	 * tree alone.
	 */
	public void afterBindData(EventObject e) {
		if (this.getTreeListView() == null) {
			return;
		}
		// 绑定数据后验证是否需要重新构建树节点
		Object source = e.getSource();
		boolean needToRebuildTree = Boolean.parseBoolean(getPageCache().get(NEED_TO_REBUILD_TREE));
		if (source instanceof ListView || needToRebuildTree) {
			// A fresh root is built each time and the cached kind nodes are hung under it, so the
			// tree shows whatever the cache holds at this moment.
			rebuildProjectKindTree(this.getTreeListView(), rebuildProjectKindTreeRoot());
			getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.FALSE.toString());
		}
	}

	/**
	 * Checks each operation before it runs and cancels it with a tip when a rule fails.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		// 在操作按钮事件完成后，需要重新绑定数据并且重新绑定树表格
		getPageCache().put(NEED_TO_REBUILD_TREE, Boolean.TRUE.toString());
		// For new with list rows selected, no check is made here and beforeShowBill handles it.
		// With nothing selected and a non-root node current, the node must be a leaf kind unless
		// an extension switches the rule off.
		if (OPERATE_NEW.equals(operateKey)) {
			IListView view = (IListView) this.getView();
			ListSelectedRowCollection selectedRows = view.getSelectedRows();
			if (selectedRows != null && selectedRows.size() > 0) {
				return;
			}
			// 选中非根节点时，只允许在叶子节点的项目分类下新增
			Object currentNodeId = getTreeModel().getCurrentNodeId();
			String id = getTreeModel().getRoot().getId();
			ProLimitAddOnDetailPlugin proLimitAddOnDetailPlugin = new ProLimitAddOnDetailPlugin();
			PluginProxy<IProLimitAddOnDetailPlugin> pluginProxy = PluginProxy.create(proLimitAddOnDetailPlugin,
					IProLimitAddOnDetailPlugin.class,
					"kd.bd.assistant.project.sdk.inter.IProLimitAddOnDetailPlugin", null);
			// The extension point returns a list of answers; only the first counts, and with no
			// extension present the leaf rule stays on.
			List<Boolean> booleans = pluginProxy.callReplaceIfPresent(plugin -> plugin.limitOnlyAddOnDetail());
			boolean onlyAddOnDetail = true;
			if (booleans.size() > 0) {
				onlyAddOnDetail = booleans.get(0);
			}
			if (!id.equals(currentNodeId) && onlyAddOnDetail) {
				// The current node id is parsed as a long kind id. Both isleaf = '1' and that id
				// must match, so an empty result means the node is not a leaf kind.
				QFilter queryFilter = new QFilter(ISLEAF, "=", '1');
				queryFilter.and(new QFilter("id", "=", Long.valueOf(currentNodeId.toString())));
				DynamicObject[] leafKinds = BusinessDataServiceHelper.load(BD_KIND, "id,name,number",
						new QFilter[] { queryFilter });
				if (leafKinds == null || leafKinds.length <= 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择是叶子节点的项目分类。",
							"ProjectListPlugin_0", "bd-assistant-formplugin"));
					args.setCancel(true);
				}
			}
		} else if (StringUtils.equals(operateKey, OPERATE_REFPROKIND)) {
			beforeDoRefProKind(args);
		} else if (StringUtils.equals(operateKey, "newsub")) {
			// Zero or one selected project passes this check; addSubProject later opens a form
			// only when exactly one row is selected.
			ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows()
					.getBillListSelectedRowCollection();
			if (selectedRows.size() > 1) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择单个项目。", "ProjectListPlugin_6", "bd-assistant-formplugin"));
				args.setCancel(true);
			}
		} else if (StringUtils.equals(operateKey, "viewreference")) {
			// viewreference needs exactly one selected project that other data references. Only
			// then is the reference form opened, non-modal, with the project id as proId.
			ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows()
					.getBillListSelectedRowCollection();
			if (selectedRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择项目。", "ProjectListPlugin_7", "bd-assistant-formplugin"));
				args.setCancel(true);
				return;
			}
			if (selectedRows.size() > 1) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择单个项目。", "ProjectListPlugin_8", "bd-assistant-formplugin"));
				args.setCancel(true);
				return;
			}
			ListSelectedRow selectedRow = selectedRows.get(0);
			boolean isReferenced = BaseDataRefrenceHelper.isRefrenced(FORMBILLID, selectedRow.getPrimaryKeyValue());
			if (!isReferenced) {
				this.getView().showTipNotification(ResManager.loadKDString("该项目没有被引用。", "ProjectListPlugin_9", "bd-assistant-formplugin"));
				args.setCancel(true);
				return;
			}
			FormShowParameter param = new FormShowParameter();
			param.setFormId("bd_project_ref");
			param.getOpenStyle().setShowType(ShowType.NonModal);
			param.setCustomParam("proId", selectedRow.getPrimaryKeyValue());
			this.getView().showForm(param);
		}

		else if (StringUtils.equals(operateKey, "profininfoupd")) {
			ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows()
					.getBillListSelectedRowCollection();
			// All selected ids go into one exists query; if any of them has systemtype pmc, the
			// whole operation is cancelled.
			Object[] ids = selectedRows.getPrimaryKeyValues();
			QFilter filter = new QFilter("id", "in", ids);
			filter.and("systemtype", "=", "pmc");
			boolean exists = QueryServiceHelper.exists(FORMBILLID, filter.toArray());
			if (exists) {
				args.setCancel(true);
				getView().showErrorNotification(
						ResManager.loadKDString("仅支持更新在基础服务云维护的项目。", "ProjectListPlugin_12", "bd-assistant-formplugin"));
			}
		}
	}

	/**
	 * Follow-up steps run only when the operation returned a result marked successful; a null
	 * result or a failure ends the method.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		if (operationResult == null || !operationResult.isSuccess()) {
			return;
		}
		if (StringUtils.equals(operateKey, "newsub")) {
			this.addSubProject();
		} else if (StringUtils.equals(operateKey, "profininfoupd")) {
			// Only the ids that succeeded are passed to the batch-update form, along with the
			// entity number. Its close callback comes back to closedCallBack under the same key.
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			Map<String, Object> customParams = new HashMap<>(4);
			customParams.put("ids", successPkIds);
			customParams.put("entitynumber", FORMBILLID);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bd_projectbatchupdfield");
			showParameter.setCustomParams(customParams);
			showParameter.setCloseCallBack(new CloseCallBack(this, "profininfoupd"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);

		}

	}

	/**
	 * Opens a new project form in a main new tab with parentProId set to the single selected
	 * project; with zero or several selected rows, nothing opens.
	 */
	private void addSubProject() {
		IListView view = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = view.getSelectedRows()
				.getBillListSelectedRowCollection();
		if (selectedRows.size() == 1) {
			Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
			BaseShowParameter parameter = new BaseShowParameter();
			parameter.setFormId(FORMBILLID);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.setCustomParam("parentProId", primaryKeyValue);
			this.getView().showForm(parameter);
		}
	}

	/**
	 * A project qualifies only with no kind yet and a create org equal to the cached VERIFY_ORG,
	 * or without a use-org search to the org the list shows. Each failing project raises its own
	 * tip; the qualifying ids are cached for refProKindCloseBack.
	 */
	private void beforeDoRefProKind(BeforeDoOperationEventArgs args) {
		ListSelectedRowCollection selectedRows = args.getListSelectedData();
		// Projects are loaded in full from the selected primary keys so that their group and
		// create org can be checked.
		Object[] projectIdArray = selectedRows.stream().map(selectRow -> selectRow.getPrimaryKeyValue()).toArray();
		DynamicObject[] projectArray = BusinessDataServiceHelper.load(projectIdArray,
				EntityMetadataCache.getDataEntityType(FORMBILLID));
		List<Object> canRefProKindIds = new ArrayList<>(projectArray.length);
		for (DynamicObject project : projectArray) {
			String number = project.getString(NUMBER);
			boolean canRefProKind = true;
			// A project can fail both checks, and it then raises two tips, one for each rule.
			if (project.getDynamicObject(GROUP) != null) {
				this.getView().showTipNotification(ResManager.loadKDString("%s：项目分类为空的数据才能关联项目分类。",
						"ProjectListPlugin_1", "bd-assistant-formplugin", new Object[] { number }));
				canRefProKind = false;
			}
			// 使用组织与创建组织不同时不能关联项目分类
			String verifyOrg = getPageCache().get(VERIFY_ORG);
			// Example: with VERIFY_ORG blank and the list opened for use org 100, filterOrgId is
			// 100, so a project created by org 200 fails.
			Long filterOrgId = StringUtils.isBlank(verifyOrg) ? getDefaultOrgId() : Long.parseLong(verifyOrg);
			if (!filterOrgId.equals(project.getDynamicObject(CREATE_ORG).getPkValue())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("%s：“使用组织”与“创建组织”相同时才能关联项目分类。", "ProjectListPlugin_2",
								"bd-assistant-formplugin", new Object[] { number }));
				canRefProKind = false;
			}
			if (canRefProKind) {
				canRefProKindIds.add(project.getPkValue());
			}
		}
		// When no project qualifies, nothing is cached and no picker opens.
		if (!canRefProKindIds.isEmpty()) {
			getPageCache().put(REF_PRO_KIND_IDS, SerializationUtils.toJsonString(canRefProKindIds));
			ListShowParameter parameter = ShowFormHelper.createShowListForm(PROJECT_KIND_FORM_ID, false);
			CloseCallBack callBack = new CloseCallBack(this, OPERATE_REFPROKIND);
			parameter.setCloseCallBack(callBack);
			// The picker's org is the first value of the list's useorg.id control filter, or the
			// request context's org when that filter is empty.
			List<Object> useOrgIdList = this.getControlFilters().getFilter("useorg.id");
			long orgId;
			if (useOrgIdList != null && !useOrgIdList.isEmpty()) {
				orgId = Long.parseLong(useOrgIdList.get(0).toString());
			} else {
				orgId = RequestContext.get().getOrgId();
			}
			// The same control-strategy filter limits both the picker's tree and its list; the
			// list further keeps only kinds that have status C and are leaves.
			QFilter ctrlStrategyFilter = BaseDataServiceHelper.getBaseDataIdInFilter(BD_KIND, orgId);
			List<QFilter> treeFilterList = new ArrayList<>(1);
			treeFilterList.add(ctrlStrategyFilter);
			parameter.getTreeFilterParameter().setQFilters(treeFilterList);
			List<QFilter> listFilterList = new ArrayList<>(1);
			QFilter statusFilter = new QFilter("status", "=", "C");
			listFilterList.add(statusFilter);
			QFilter leafFilter = new QFilter(ISLEAF, "=", true);
			listFilterList.add(leafFilter);
			listFilterList.add(ctrlStrategyFilter);
			parameter.getListFilterParameter().setQFilters(listFilterList);
			this.getView().showForm(parameter);
		}
	}

	/**
	 * The kind picker returns a selection collection. The batch-update form returns either the
	 * string success, which shows a message and refreshes the list, or an error text that is shown
	 * as is. A null return does nothing.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		if (actionId.equals(OPERATE_REFPROKIND) && event.getReturnData() != null) {
			refProKindCloseBack((ListSelectedRowCollection) event.getReturnData());
		} else if (StringUtils.equals("profininfoupd", actionId)) {
			if (event.getReturnData() != null) {
				String result = (String) event.getReturnData();
				if ("success".equals(result)) {
					this.getView().showSuccessNotification(
							ResManager.loadKDString("批量更新成功。", "ProjectListPlugin_10", "bd-assistant-formplugin"));
					this.getView().invokeOperation(OPERATE_REFRESH);
				} else {
					this.getView().showErrorNotification(result);
				}

			}
		}
	}

	/**
	 * Only the first returned kind is used. It is written as the group of the selected projects
	 * that passed the checks of beforeDoRefProKind, and the list is then refreshed.
	 */
	private void refProKindCloseBack(ListSelectedRowCollection collection) {
		if (!collection.isEmpty()) {
			// The ids cached by beforeDoRefProKind are read back as longs, so the update touches
			// exactly those projects and not the rows selected now.
			Object[] projectIdArray = SerializationUtils
					.fromJsonStringToList(getPageCache().get(REF_PRO_KIND_IDS), Long.class).toArray();
			DynamicObject[] projectArray = BusinessDataServiceHelper.load(projectIdArray,
					EntityMetadataCache.getDataEntityType(FORMBILLID));
			for (DynamicObject project : projectArray) {
				project.set(GROUP, collection.get(0).getPrimaryKeyValue());
			}
			// All loaded projects are saved in one update call before the refresh re-queries the
			// list.
			SaveServiceHelper.update(projectArray);
			this.getView().invokeOperation(OPERATE_REFRESH);
		}
	}

	@Override
	public void setTreeListView(ITreeListView treeListView) {
		// Nothing is built until the given view's tree model has a root with a child list.
		if (treeListView == null || treeListView.getTreeModel() == null
				|| treeListView.getTreeModel().getRoot() == null
				|| treeListView.getTreeModel().getRoot().getChildren() == null) {
			return;
		}
		// Old children are cleared first so that the nodes added below are not appended a second
		// time.
		treeListView.getTreeModel().getRoot().getChildren().clear();

		List<TreeNode> childrenNodes;
		String projectKinds = getPageCache().get(PROJECT_KIND_LIST_CACHE_KEY);
		// On the first fill, the show-number flag may also be missing from the cache. It is then
		// taken from the shownumber field's default value and cached, so later parses in this
		// class read it.
		if (StringUtils.isBlank(projectKinds)) {
			long orgId = this.getDefaultOrgId();
			// 是否显示编码
			String showNumberStr = getPageCache().get(SHOW_NUMBER_CACHE_KEY);
			Boolean showNumber;
			if (StringUtils.isNotBlank(showNumberStr)) {
				showNumber = Boolean.parseBoolean(showNumberStr);
			} else {
				BooleanProp prop = (BooleanProp) this.getModel().getProperty(SHOW_NUMBER_CACHE_KEY);
				showNumber = (Boolean) prop.getDefValue();
				getPageCache().put(SHOW_NUMBER_CACHE_KEY, showNumber.toString());
			}
			Object parentF7Custom = this.getView().getFormShowParameter().getCustomParam("ParentF7");
			boolean isParentF7 = false;
			if (parentF7Custom != null) {
				isParentF7 = (boolean) parentF7Custom;
			}
			if (isParentF7) {
				List<Long> permOrgList = this.getAllPermOrgsByPermItem("15",
						String.valueOf(RequestContext.get().getCurrUserId()),
						this.getView().getFormShowParameter().getAppId(), BD_KIND, "47150e89000000ac");
				childrenNodes = this.projectKindTreeService.getChildNodeByOrgList(permOrgList, showNumber);
			} else {
				childrenNodes = this.projectKindTreeService.getChildNode(orgId, showNumber);
			}
			getView().getPageCache().put(PROJECT_KIND_LIST_CACHE_KEY, SerializationUtils.toJsonString(childrenNodes));
		} else {
			// Cached JSON is turned back into TreeNode objects; this is the list written by
			// createNewData, the use-org search or the branch above.
			childrenNodes = SerializationUtils.fromJsonStringToList(getPageCache().get(PROJECT_KIND_LIST_CACHE_KEY),
					TreeNode.class);
		}
		treeListView.getTreeModel().getRoot().getChildren().addAll(childrenNodes);
		super.setTreeListView(treeListView);
	}

	/**
	 * Acts only when a new bill is opened. More than one selected row cancels it. With no row
	 * selected, the current tree node id is passed to the new form as projectKindId. With exactly
	 * one row selected, nothing is added.
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		IListView view = (IListView) this.getView();
		OperationStatus status = e.getParameter().getStatus();
		if (status.equals(OperationStatus.ADDNEW)) {
			ListSelectedRowCollection selectedRows = view.getSelectedRows();
			if (selectedRows != null && selectedRows.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("不能选中多行新增。", "ProjectListPlugin_3", "bd-assistant-formplugin"));
				e.setCancel(true);
				return;
			}
			if (selectedRows == null || selectedRows.size() == 0) {
				Object currentNodeId = this.getTreeModel().getCurrentNodeId();
				if (currentNodeId != null) {
					e.getParameter().setCustomParam("projectKindId", currentNodeId);
				}
			}
		}
	}

	/**
	 * Builds the list filters from the tree selection. For a kind node, the incoming group filters
	 * are narrowed or widened depending on whether the kind is visible to the org list. For the
	 * all root, the group filters are replaced by a filter on every visible kind. Both branches
	 * add a data-rule filter, and the bd_projecttreelist form also drops projects in statuses
	 * disabled for its parent form.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		if (this.getTreeListView() != null) {
			Object treeNodeId = this.getTreeModel().getCurrentNodeId();
			// 选中的不是“全部”根节点
			if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(treeNodeId.toString())) {
				// Only a node that loads as an existing kind changes the filters; if the id loads
				// nothing, the incoming filters stay as they are.
				DynamicObject projectKind = BusinessDataServiceHelper.loadSingle(treeNodeId, BD_KIND);
				if (projectKind != null) {
					logger.info("setFilter: projectKind treeeNode ID {}", treeNodeId);
					logger.info("before setFilter e.getQFilters()：{} ", e.getQFilters());
					// The org list is built from every useorg.id control filter value when there
					// are any; otherwise it is the permitted orgs on a ParentF7 page, or the
					// single default org.
					List<Object> useOrgIdList = this.getControlFilters().getFilter("useorg.id");
					List<Long> orgIdList = new ArrayList<>();
					if (useOrgIdList != null && !useOrgIdList.isEmpty()) {
						orgIdList = useOrgIdList.stream().map(o -> Long.parseLong(o.toString()))
								.collect(Collectors.toList());
					} else {
						Object parentF7Custom = this.getView().getFormShowParameter().getCustomParam("ParentF7");
						boolean isParentF7 = false;
						if (parentF7Custom != null) {
							isParentF7 = (boolean) parentF7Custom;
						}
						if (isParentF7) {
							List<Long> permOrgList = this.getAllPermOrgsByPermItem("15",
									String.valueOf(RequestContext.get().getCurrUserId()),
									this.getView().getFormShowParameter().getAppId(), BD_KIND,
									"47150e89000000ac");
							orgIdList.addAll(permOrgList);
						} else {
							orgIdList.add(this.getDefaultOrgId());
						}
					}
					// The ids of all kinds that the control strategy makes visible to those orgs
					// are collected into a set.
					QFilter ctrlStrategyFilter = BaseDataServiceHelper.getBaseDataFilter(BD_KIND, orgIdList, false);
					DynamicObjectCollection kindList = QueryServiceHelper.query(BD_KIND, "id",
							new QFilter[] { ctrlStrategyFilter });
					Set<Long> kindIdList = kindList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
					// Set.add returns true when the selected kind was not already visible. Each
					// incoming group filter is then ANDed with the always-false 1 != 1 and matches
					// nothing. Example: visible kinds {10, 11} with kind 12 selected give an empty
					// list, while kind 11 selected ORs group = 11 into each group filter.
					if (kindIdList.add(projectKind.getLong("id"))) {
						QFilter kindIdFilter = new QFilter("1", "!=", 1);
						if (e.getQFilters() != null && !e.getQFilters().isEmpty()) {
							for (QFilter filter : e.getQFilters()) {
								if (GROUP.equals(filter.getProperty())) {
									filter.and(kindIdFilter);
								}
							}

						}
					} else {
						QFilter kindIdFilter = new QFilter(GROUP, "=", projectKind.getLong("id"));
						if (e.getQFilters() != null && !e.getQFilters().isEmpty()) {
							for (QFilter filter : e.getQFilters()) {
								if (GROUP.equals(filter.getProperty())) {
									filter.or(kindIdFilter);
								}
							}

						}
					}
					Object parentF7Custom = this.getView().getFormShowParameter().getCustomParam("ParentF7");
					boolean isParentF7 = false;
					if (parentF7Custom != null) {
						isParentF7 = (boolean) parentF7Custom;
					}
					// A ParentF7 page applies the user's basedata data rule as it is; other pages
					// use the variant without dimension, scoped to the org list.
					if (isParentF7) {
						QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(
								UserServiceHelper.getCurrentUserId(), "basedata", FORMBILLID, "47150e89000000ac");
						e.getQFilters().add(dataRuleFilter);
					} else {
						QFilter dataRuleFilter = ServiceFactory
								.getService(PermissionService.class).getDataRuleWithoutDim(
										RequestContext.get().getCurrUserId(), "basedata", FORMBILLID,
										"47150e89000000ac", orgIdList);
						e.getQFilters().add(dataRuleFilter);
					}
					logger.info("afer setfilter e.getQFilters()：{} ", e.getQFilters());
				}
			} else {
				// The filters are copied into a copy-on-write list because its iterators run over
				// a snapshot, so removing group filters inside the loop does not throw.
				CopyOnWriteArrayList<QFilter> qFilterList = new CopyOnWriteArrayList<>(e.getQFilters());
				if (e.getQFilters() != null && !e.getQFilters().isEmpty()) {
					for (QFilter filter : qFilterList) {
						if (GROUP.equals(filter.getProperty())) {
							qFilterList.remove(filter);
						}
					}
				}
				List<Object> useOrgIdList = this.getControlFilters().getFilter("useorg.id");
				List<Long> orgIdList = new ArrayList<>();
				boolean isParentF7 = false;
				// Permitted orgs are fetched up front because the ParentF7 branch below uses them
				// twice, for the org list and for the no-kind filter.
				List<Long> permOrgList = this.getAllPermOrgsByPermItem("15", String.valueOf(RequestContext.get().getCurrUserId()),
						this.getView().getFormShowParameter().getAppId(), BD_KIND, "47150e89000000ac");
				if (useOrgIdList != null && !useOrgIdList.isEmpty()) {
					orgIdList = useOrgIdList.stream().map(o -> Long.parseLong(o.toString()))
							.collect(Collectors.toList());
				} else {
					Object parentF7Custom = this.getView().getFormShowParameter().getCustomParam("ParentF7");
					if (parentF7Custom != null) {
						isParentF7 = (boolean) parentF7Custom;
					}
					if (isParentF7) {
						orgIdList.addAll(permOrgList);
					} else {
						orgIdList.add(this.getDefaultOrgId());
					}
				}
				QFilter ctrlStrategyFilter = BaseDataServiceHelper.getBaseDataFilter(BD_KIND, orgIdList, false);
				DynamicObjectCollection kindList = QueryServiceHelper.query(BD_KIND, "id",
						new QFilter[] { ctrlStrategyFilter });
				Set<Long> kindIdList = kindList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
				// On a ParentF7 page, a project passes when its kind is visible, or when it has no
				// kind (group 0) and the project itself is visible to the permitted orgs.
				// Otherwise 0 is added to the kind ids, so visible {10, 11} becomes group in {10,
				// 11, 0}.
				if (isParentF7) {
					QFilter kindFilter = new QFilter(GROUP, "in", kindIdList);
					QFilter orgNotKindFilter = new QFilter(GROUP, "=", 0L);
					QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(FORMBILLID, permOrgList, false);
					orgNotKindFilter = orgNotKindFilter.and(baseDataFilter);
					qFilterList.add(kindFilter.or(orgNotKindFilter));
					QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(UserServiceHelper.getCurrentUserId(),
							"basedata", FORMBILLID, "47150e89000000ac");
					qFilterList.add(dataRuleFilter);
				} else {
					kindIdList.add(0L);
					QFilter kindFilter = new QFilter(GROUP, "in", kindIdList);
					qFilterList.add(kindFilter);
					QFilter dataRuleFilter = ServiceFactory.getService(PermissionService.class)
							.getDataRuleWithoutDim(RequestContext.get().getCurrUserId(), "basedata", FORMBILLID,
									"47150e89000000ac", orgIdList);
					qFilterList.add(dataRuleFilter);
				}
				// The event's own list is cleared and refilled, so the framework sees the
				// rewritten filters in the same list object.
				if (e.getQFilters() != null) {
					e.getQFilters().clear();
					e.getQFilters().addAll(qFilterList);
				}

				logger.info("after setfilter on tree e.getQFilters()：{} ", e.getQFilters());
			}
		}
		String formId = this.getView().getFormShowParameter().getFormId();
		// Only for the bd_projecttreelist form with a parent form id: enabled status-permission
		// records that target DISABLE for the parent entity yield status ids, and projects in
		// those statuses are excluded.
		if ("bd_projecttreelist".equals(formId)) {
			String parentFormId = this.getView().getFormShowParameter().getParentFormId();
			if (!StringUtils.isBlank(parentFormId)) {
				// 排除对上级表单禁用的项目状态
				QFilter formIdFilter = new QFilter("entryentity.entityobject", "=", parentFormId);
				QFilter ctrlTargetFilter = new QFilter("entryentity.ctrltarget", "=", "DISABLE");
				QFilter enableFilter = new QFilter("enable", "=", "1");
				DynamicObject[] statusList = BusinessDataServiceHelper.load("bd_projectstatus_perm", "projectstatus",
						new QFilter[] { formIdFilter, enableFilter, ctrlTargetFilter });
				if (statusList.length > 0) {
					List<Object> statusIdList = Arrays.stream(statusList)
							.map((dyn) -> dyn.getDynamicObject("projectstatus").getPkValue())
							.collect(Collectors.toList());
					QFilter projectStatusFilter = new QFilter("prostatus", "not in", statusIdList);
					e.getQFilters().add(projectStatusFilter);
				}
			}
		}

	}

	/**
	 * Reads only the first entry of the change set. When shownumber changes, the new flag is
	 * cached and the kind-node cache is dropped, so the next fill queries the nodes again with or
	 * without numbers. The tree then focuses its root and refreshes.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		if (StringUtils.equals(SHOW_NUMBER_CACHE_KEY, name)) {
			getPageCache().put(SHOW_NUMBER_CACHE_KEY, ((boolean) newValue) + "");
			getPageCache().remove(PROJECT_KIND_LIST_CACHE_KEY);
			this.getTreeListView().focusRootNode();
			this.getTreeListView().refreshTreeView();
		}
	}

	/**
	 * 构建项目分类树的根节点
	 */
	protected TreeNode rebuildProjectKindTreeRoot() {
		// This fixed id is the same string setFilter compares against to tell the all root from a
		// kind node.
		TreeNode root = new TreeNode();
		root.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
		root.setText(ResManager.loadKDString("全部", "ProjectListPlugin_5", "bd-assistant-formplugin"));
		return root;
	}

	/**
	 * 构建项目分类节点
	 */
	protected ITreeListView rebuildProjectKindTree(ITreeListView treeListView, TreeNode root) {
		// 清空树视图
		treeListView.getTreeView().deleteAllNodes();
		// 绑定根节点
		treeListView.getTreeView().addNode(root);
		// Children come only from the page cache; an empty list leaves the new root without
		// children.
		List<TreeNode> childrenNodes = SerializationUtils.fromJsonStringToList(getPageCache().get(PROJECT_KIND_LIST_CACHE_KEY), TreeNode.class);
		if (!childrenNodes.isEmpty()) {
			root.setChildren(childrenNodes);
		}
		// 绑定根节点默认展开
		root.setIsOpened(true);
		// The same view object passed in is returned, now holding the rebuilt nodes.
		return treeListView;
	}

	/**
	 * Picks the org in this order: the list's use org when the page was opened as a list and that
	 * value is non-zero, then a non-zero long cached under createOrg, then the request context's
	 * org. Example: use org 0 with createOrg "0" falls through to the request org.
	 */
	private long getDefaultOrgId() {
		long orgId = 0;
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		if (formShowParameter instanceof ListShowParameter) {
			ListShowParameter listShowParameter = ((ListShowParameter) formShowParameter);
			orgId = listShowParameter.getUseOrgId();
		}
		if (orgId == 0) {
			String createOrgCache = getPageCache().get("createOrg");
			if (StringUtils.isBlank(createOrgCache) || Long.parseLong(createOrgCache) == 0) {
				orgId = RequestContext.get().getOrgId();
			} else {
				orgId = Long.parseLong(createOrgCache);
			}
		}
		return orgId;
	}

	/**
	 * Returns the orgs on which the user holds the given permission item for the entity, with the
	 * user id string parsed as a long.
	 */
	private List<Long> getAllPermOrgsByPermItem(String orgViewType, String userId, String appId, String entityNum,
			String permItemId) {
		HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), orgViewType, appId,
				entityNum, permItemId);
		// When the user has permission on all orgs, no per-org list is used; instead the
		// subordinate orgs of the root org are requested under view type 15.
		if (result.hasAllOrgPerm()) {
			List<Long> orgList = new ArrayList<>(10);
			orgList.add(OrgUnitServiceHelper.getRootOrgId());
			return OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgList, true);
		} else {
			return result.getHasPermOrgs();
		}

	}

}

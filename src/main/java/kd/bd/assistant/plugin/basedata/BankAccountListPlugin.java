/*
 * Rewrites the bank-account list's query filters before the list loads, in three steps run in
 * order by setFilter. If the page cache holds filter values and no "createOrg" entry, it works out
 * the selected use orgs and excludes the account ids that BankAccountHelper returns for them. If
 * the show parameter carries "isclearcorefilter", it drops a leading filter on
 * t_bd_accountbanks_U. It then replaces every filter mentioning company with one org filter OR-ed
 * across them, plus their other conditions, using splitQFilter. Last, it excludes virtual accounts
 * when the parent page's entity id is listed in the "needfilterbill" system parameter.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.helper.BankAccountHelper;
import kd.bd.assistant.helper.OrgHelper;
import kd.bd.assistant.plugin.helper.EmptyUtil;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * bd_accountbanks的业务插件
 */
public class BankAccountListPlugin extends AbstractListPlugin {

	private static Log log = LogFactory.getLog(BankAccountListPlugin.class);
	
	/**
	 * Form id under which the "needfilterbill" bill parameter is read in the virtual-account step.
	 */
	public String sysFormId = "am_accountbank";//银行账户sysparam客户端命名空间
	
	/**
	 * @Description: 重写setfilter，加入切换组织现金账户反预制数据
	 * @param  e
	 * @return void
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// The platform's filters must already be in e.getQFilters() before this method removes or
		// adds to them.
		super.setFilter(e);
		
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// JSON map from field key to selected values; the "useorg.id" entry holds the selected org
		// ids as strings.
		String json = getPageCache().get("filterFieldValues");

		// The blacklist step is skipped when the page cache has a "createOrg" key or no cached
		// filter values.
		if(!getPageCache().getAll().containsKey("createOrg") && Objects.nonNull(json)) {
				Map<String, List<Object>> filterFieldValues = JSON.parseObject(json,
						new TypeReference<Map<String, List<Object>>>() {}, new Feature[0]);
				
				List<Long> selectOrgIds;
				
				List<Object> selectOrgStr = filterFieldValues.get("useorg.id");
				if (!CollectionUtils.isEmpty(selectOrgStr)) {
						//只选择全部组织时，取权限组织下所有银行账户
						if(selectOrgStr.size() ==1 && EmptyUtil.isEmpty((String)selectOrgStr.get(0))) {
							String entityId = ((BillList)e.getSource()).getEntityId();
							// 控制节点
							String appId = formShowParameter.getAppId();
							
							// The single blank selection is replaced by every org the current user
							// is authorized for in this app and entity; the last argument is
							// passed as is.
							selectOrgIds = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,entityId, "47150e89000000ac");
							
						}else {
							// Non-string and empty entries are dropped, so ["100", "", "200"]
							// becomes [100, 200].
							selectOrgIds = selectOrgStr.stream()
									.filter(orgIdStr -> orgIdStr instanceof String && !((String)orgIdStr).isEmpty())
									.map(orgIdStr -> Long.valueOf((String) orgIdStr))
									.collect(Collectors.toList());
						}
						
						//经过筛选后黑名单筛选业务组织列表不为空
						if(!selectOrgIds.isEmpty()) {
								//获取应用ID
								String appId = formShowParameter.getAppId();
								//拿到黑名单银行账号会排除的银行账户ID集合
								Set<Long> acctBankIdNotNeed = BankAccountHelper.getNotNeedBankAccountId(e, formShowParameter, selectOrgIds, appId);
								
								// A "not in" filter is added only for a non-empty set, so an empty
								// result leaves the query unchanged.
								if (!CollectionUtils.isEmpty(acctBankIdNotNeed)) {
									//直接排除不需要的银行账户ID
									e.getQFilters().add(new QFilter("id", "not in", acctBankIdNotNeed));
								}
						}
					
				}
			
		}
		
		// 清除默认过滤器
		Object isClearCoreFilter = formShowParameter.getCustomParams()
				.getOrDefault("isclearcorefilter", null);
		// Any non-null value for the parameter, whatever it is, triggers the rework below.
		if(null != isClearCoreFilter) {
			List<QFilter> qFilters = e.getQFilters();
			// Removals and additions are collected and applied after the loop, so the list is not
			// changed while it is being indexed.
			List<QFilter> waitDelQfilters = new ArrayList<>();
			List<QFilter> waitAddQfilters = new ArrayList<>();
			QFilter orgFilter = null;
			QFilter qFilter;
			for (int i=0;i< qFilters.size();i++) {
				qFilter = qFilters.get(i);
				if(null != qFilter) {
					// The table-name match is tested only on the first filter in the list.
					if (qFilter.toString().contains("t_bd_accountbanks_U") && i == 0) {
						waitDelQfilters.add(qFilter);
					} else if (qFilter.toString().contains("company")) {
						// 拆分预置的组织过滤条件
						try {
							waitDelQfilters.add(qFilter);
							Pair<QFilter, List<QFilter>> splitQFilters = splitQFilter(qFilter);
							if(null != splitQFilters) {
								if( null == orgFilter) {
									orgFilter = splitQFilters.getLeft();
								} else {
									// Org parts from several company filters are OR-ed, so a row
									// passes if it matches any of them.
									orgFilter = orgFilter.or(splitQFilters.getLeft());
								}
								if(!CollectionUtils.isEmpty(splitQFilters.getRight())) {
									waitAddQfilters.addAll(splitQFilters.getRight());
								}
							}
						} catch (Exception ex) {
							log.error("qfilter resolve error", ex);
						}
					}
				}
			}
			if(!CollectionUtils.isEmpty(waitDelQfilters)) {
				// The originals are removed first, then the merged org filter and the split-off
				// conditions are appended at the end.
				qFilters.removeAll(waitDelQfilters);
			}
			if(null != orgFilter) {
				qFilters.add(orgFilter);
			}
			if(!CollectionUtils.isEmpty(waitAddQfilters)) {
				qFilters.addAll(waitAddQfilters);
			}
		}
		
        //过滤虚拟账号
		IFormView parentForm = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
		// The step applies only when the list was opened from a parent page that can be found.
		if(parentForm != null) {
			String formId = parentForm.getEntityId();
			String param = (String) SystemParamServiceHelper.getBillParameter(sysFormId, "needfilterbill");
			// The parameter is matched with commas on both sides, so for a value ",a,b," the form
			// id "b" matches but "a_x" does not.
			if(param.contains("," + formId + ",")) {
				// Keeps only rows whose isvirtual is "0".
				QFilter qFilter = new QFilter("isvirtual", "=", "0");
				e.getQFilters().add(qFilter);
			}
		}
	}

	/**
	 * 拆分预置过滤器
	 */
	private Pair<QFilter, List<QFilter>> splitQFilter(QFilter qFilter) {
		log.info("in splitQFilter");
		// Stays null when no company value is found, so the caller leaves its merged org filter as
		// it was.
		QFilter filter = null;
		List<QFilter> addFilter = new ArrayList<>();
		List<Long> orgIds = new ArrayList<>();
		Object qfilterValue = null;
		// A top-level "company" filter contributes its value as org ids. Any other top-level
		// condition is rebuilt without its nests for re-adding, as the nests are split below.
		if (qFilter.getProperty().equals("company")) {
			qfilterValue = qFilter.getValue();
			if (qfilterValue instanceof List) {
				orgIds.addAll((List) qfilterValue);
			} else if (qfilterValue instanceof Long) {
				orgIds.add((Long) qfilterValue);
			} else if (qfilterValue instanceof Integer) {
				orgIds.add(((Integer) qfilterValue).longValue());
			}
		} else if (qFilter.isExpressValue()) {
			addFilter.add(QFilter.sqlExpress(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue().toString()));
		} else {
			addFilter.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
		}
		// Nested conditions are flattened: company nests add org ids, and every other nest becomes
		// a separate filter in the returned list.
		List<QFilter.QFilterNest> nestQfilters = qFilter.getNests(true);
		if (!CollectionUtils.isEmpty(nestQfilters)) {
			for (QFilter.QFilterNest qFilterNest : nestQfilters) {
				QFilter nestfilter = qFilterNest.getFilter();
				if (nestfilter.getProperty().equals("company")) {
					Object nestfilterValue = nestfilter.getValue();
					if (nestfilterValue instanceof List) {
						orgIds.addAll((List) nestfilterValue);
					} else if (nestfilterValue instanceof HashSet) {
						orgIds.addAll((HashSet) nestfilterValue);
					} else if (nestfilterValue instanceof Long) {
						orgIds.add((Long) nestfilterValue);
					}
				} else {
					if (nestfilter.isExpressValue()) {
						addFilter.add(QFilter.sqlExpress(nestfilter.getProperty(), nestfilter.getCP(),
								nestfilter.getValue().toString()));
					} else {
						addFilter.add(new QFilter(nestfilter.getProperty(), nestfilter.getCP(), nestfilter.getValue()));
					}
				}
			}
		}
		if(!orgIds.isEmpty()) {
			// Builds one base-data filter on bd_accountbanks covering every collected org id; the
			// true flag is passed as is.
			filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgIds, true);
		}
		return Pair.of(filter, addFilter);
	}
}

/*
 * Blocks changes to an expense item's reimbursement-amount control settings once related records
 * exist. Before the operation runs, the framework is asked to load the two control fields plus id,
 * number and longnumber. The validator compares each incoming entity's values with the saved row
 * fetched by id. When they differ, it looks up records that reference the item in the
 * personal-limit, department-limit and fee-standard entities, adding an error for each kind found.
 * Inside the transaction, every entity's longnumber is then overwritten with its number.
 */
package kd.bd.assistant.plugin.er;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 费用项目编辑规则，设置类限制：若已生成报销数据，
 *              就不允许修改该费用项目的额度控制设置
 */
public class LimitExpenseItemEdit extends AbstractOperationServicePlugIn {
	/**
	 * Field key of the "is amount controlled" setting. A saved value of "0" makes the validator
	 * skip the entity, and new values "0" to "3" pick which related entities are checked.
	 */
	private String AMOUNTSTR = "isreimburseamountctl";
	/**
	 * Field key of the control method; any non-null change to it triggers checks on both limit
	 * entities.
	 */
	private String AMOUNTSTRMETHOD = "reimburseamountctlmethod";

	/**
	 * 取此次业务处理中需要加到查询语句里的字段。
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// 取此次业务处理中需要加到查询语句里的字段。
		List<String> list = e.getFieldKeys();
		// Both control fields must be loaded so the validator sees the submitted values; number
		// and longnumber are needed by beginOperationTransaction.
		list.add(AMOUNTSTR);
		list.add(AMOUNTSTRMETHOD);
		list.add("id");
		list.add("longnumber");
		list.add("number");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		for(DynamicObject dataEntity : e.getDataEntities()) {
			// Runs after validation, so each saved entity ends with longnumber equal to number;
			// for example, number "E01" gives longnumber "E01".
			dataEntity.set("longnumber", dataEntity.get("number"));
		}
	}

	/**
	 * 添加校验器规则：已生成报销数据时，不允许修改额度控制设置。
	 */
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Errors are attached to the specific entity being checked, not to the whole operation.
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntitys = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntitys) {
					// Entities whose key is 0 are skipped without any query; only a real key can
					// match a saved row to compare against.
					Long pkValue = (Long)dataEntity.getDataEntity().getPkValue();
					if(pkValue == 0l){
						continue;
					}
					String reimburseamountctl = dataEntity.getDataEntity().getString(AMOUNTSTR);
					String reimburseamountctlmethod = dataEntity.getDataEntity().getString(AMOUNTSTRMETHOD);
					DynamicObject dynamicObject = null;
					// Reads the item's currently stored settings so the submitted values can be
					// compared with them.
					QFilter itemOne[] ={new QFilter("id","=",pkValue)};//待修改项目数据
					dynamicObject = QueryServiceHelper.queryOne("er_expenseitemedit",AMOUNTSTRMETHOD+","+AMOUNTSTR,itemOne);

					// No saved row, or a saved flag of "0", ends the check for this entity, so
					// changing away from "0" is never blocked here.
					if (Objects.isNull(dynamicObject)||"0".equals(dynamicObject.getString(AMOUNTSTR))){
						continue;
					}

					// This filter matches rows in each related entity whose expenseitem points to
					// this item. Both collections start null so the helpers can tell whether the
					// method check already queried them.
					QFilter expenseItemFilters[] ={new QFilter("expenseitem","=",pkValue)};//已保存项目关联数据
					DynamicObjectCollection querySizeErreimburseamount = null;
					DynamicObjectCollection querySizeErdeptreimctl = null;


					// 额度控制方式被修改
					if(reimburseamountctlmethod != null && !reimburseamountctlmethod.equals(dynamicObject.getString(AMOUNTSTRMETHOD))){
						// A method change checks both limit entities and keeps the results for
						// reuse below.
						querySizeErreimburseamount = QueryServiceHelper.query("er_reimburseamount", "id", expenseItemFilters);
						if(querySizeErreimburseamount.size() > 0)
							addErrorMessage(dataEntity, ResManager.loadKDString("该费用项目在“个人额度控制”方式下已生成报销数据，不允许修改。", "LimitExpenseItemEdit_0", "bd-assistant-formplugin", new Object[0]));

						querySizeErdeptreimctl = QueryServiceHelper.query("er_dept_reimctl", "id", expenseItemFilters);
						if(querySizeErdeptreimctl.size() > 0)
							addErrorMessage(dataEntity, ResManager.loadKDString("该费用项目在“部门额度控制”方式下已生成报销数据，不允许修改。", "LimitExpenseItemEdit_1", "bd-assistant-formplugin", new Object[0]));
					}


					// 是否额度控制被修改
					if(reimburseamountctl != null && !reimburseamountctl.equals(dynamicObject.getString(AMOUNTSTR))){
						// "0" checks personal, department and fee standard; "1" department and fee
						// standard; "2" personal and fee standard; "3" personal and department;
						// any other value checks nothing. If the method also changed, cached
						// collections are reused without a new query, and their error is added
						// again under another resource key.
						switch(reimburseamountctl){
							case "0":
								querySizeErreimburseamount = checkPersonAmt(dataEntity, expenseItemFilters, querySizeErreimburseamount);
								querySizeErdeptreimctl = checkDeptAmt(dataEntity, expenseItemFilters, querySizeErdeptreimctl);
								checkFeeStand(dataEntity, expenseItemFilters);
								break;
							case "1":
								querySizeErdeptreimctl = checkDeptAmt(dataEntity, expenseItemFilters, querySizeErdeptreimctl);
								checkFeeStand(dataEntity, expenseItemFilters);
								break;
							case "2":
								querySizeErreimburseamount = checkPersonAmt(dataEntity, expenseItemFilters, querySizeErreimburseamount);
								checkFeeStand(dataEntity, expenseItemFilters);
								break;
							case "3":
								querySizeErreimburseamount = checkPersonAmt(dataEntity, expenseItemFilters, querySizeErreimburseamount);
								querySizeErdeptreimctl = checkDeptAmt(dataEntity, expenseItemFilters, querySizeErdeptreimctl);
								break;
						}
					}
				}
			}

			// Queries fee-standard records linked to the item and adds one error if any exist; the
			// result is not kept.
			private void checkFeeStand(ExtendedDataEntity dataEntity,
					QFilter[] expenseItemFilters) {
				DynamicObjectCollection feeStandColl = QueryServiceHelper.query("er_standard", "id", expenseItemFilters);
				if(feeStandColl.size() > 0) {
					addErrorMessage(dataEntity, ResManager.loadKDString("该费用项目在“费用标准控制”方式下已生成报销数据，不允许修改。", "LimitExpenseItemEdit_2", "bd-assistant-formplugin", new Object[0]));
				}
			}

			private DynamicObjectCollection checkDeptAmt(
					ExtendedDataEntity dataEntity,
					QFilter[] expenseItemFilters,
					DynamicObjectCollection querySizeErdeptreimctl) {
				// Queries the department-limit entity only when the caller passed null, and
				// returns the collection so the caller can reuse it for the same entity.
				querySizeErdeptreimctl = (querySizeErdeptreimctl == null)? QueryServiceHelper.query("er_dept_reimctl", "id", expenseItemFilters):querySizeErdeptreimctl;
				if(querySizeErdeptreimctl.size() > 0)
					addErrorMessage(dataEntity, ResManager.loadKDString("该费用项目在“部门额度控制”方式下已生成报销数据，不允许修改。", "LimitExpenseItemEdit_3", "bd-assistant-formplugin", new Object[0]));
				return querySizeErdeptreimctl;
			}

			private DynamicObjectCollection checkPersonAmt(
					ExtendedDataEntity dataEntity,
					QFilter[] expenseItemFilters,
					DynamicObjectCollection querySizeErreimburseamount) {
				// The same lazy query-and-check as checkDeptAmt, but against the personal-limit
				// entity.
				querySizeErreimburseamount = (querySizeErreimburseamount == null)? QueryServiceHelper.query("er_reimburseamount", "id", expenseItemFilters): querySizeErreimburseamount;
				if (querySizeErreimburseamount.size() > 0)
					addErrorMessage(dataEntity, ResManager.loadKDString("该费用项目在“个人额度控制”方式下已生成报销数据，不允许修改。", "LimitExpenseItemEdit_4", "bd-assistant-formplugin", new Object[0]));
				return querySizeErreimburseamount;
			}
		});
	}
}

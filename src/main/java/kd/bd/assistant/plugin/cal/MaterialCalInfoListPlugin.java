/*
 * List plugin for material cost-accounting info. Its bar_batchupdate toolbar item opens the
 * batch-update dialog through CalInfoBatchUpdFieldHelper, passing the list's bill form id and the
 * rows selected at click time. Before any operation it removes the batchop_batchsize option
 * variable.
 */
package kd.bd.assistant.plugin.cal;

import java.util.Locale;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class MaterialCalInfoListPlugin extends AbstractListPlugin {

	private static final Log log = LogFactory.getLog(MaterialCalInfoListPlugin.class);

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemkey = evt.getItemKey();
		// The selected rows and the bill form id are read on every item click, before the key is
		// matched.
		BillList billList = this.getView().getControl("billlistap");
		ListSelectedRowCollection rows = billList.getSelectedRows();
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String entity = listShowParameter.getBillFormId();
		// Lowercasing with Locale.ENGLISH makes the key match independent of the default locale,
		// such as one with a dotless i.
		switch (itemkey.toLowerCase(Locale.ENGLISH)) {
			case "bar_batchupdate": {
				// The break sits inside the try, so the span is closed before leaving the switch.
				try (TraceSpan span = Tracer.create("MaterialCalInfoListPlugin", "itemClick:MaterialCalInfoListPlugin")) {
					log.info("open BatchUpdForm, entity number: " + entity + ", selected record num: " + rows.size());
					CalInfoBatchUpdFieldHelper.showBatchUpdForm(this.getView(), this.getPageCache(), entity, rows);
					break;
				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		OperateOption option = formOperate.getOption();
		// The variable is removed only when present, whichever operation is running.
		if (option.containsVariable("batchop_batchsize")) {
			// drop the batch size option
			option.removeVariable("batchop_batchsize");
		}
	}
}

// Stand-in of the sensitive-parameter app's submit/audit service: an operation not yet confirmed against the
// disclaimer (option isDoneConfirm) stops before its transaction with "beforeTransactionOpCancel#<pk>"; a
// confirmed one records the option's disclaimer on the bill and moves its status (submit B, audit C).
package kd.bos.standin.services;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.standin.Store;

public class DisclaimerCheckOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        if (!"true".equals(getOption().getVariableValue("isDoneConfirm")) && e.getDataEntities().length > 0) {
            e.setCancel(true);
            e.setCancelMessage("beforeTransactionOpCancel#" + e.getDataEntities()[0].getPkValue());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject d : e.getDataEntities()) {
            d.set("disclaimer", Store.key(getOption().getVariableValue("disclaimer")));
            d.set("billstatus", "audit".equals(getOperateKey()) ? "C" : "B");
            Store.save(d);
        }
    }
}

// Stand-in of the platform's operation log: each entry is saved as a row of bos_log_operation
// (bizapp, bizobj, opname, opdescription, modifycontent, user, org, time) and printed as "log: ...".
package kd.bos.standin.services;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.standin.Meta;
import kd.bos.standin.Out;
import kd.bos.standin.Session;
import kd.bos.standin.Store;

public class OperationLog implements ILogService {
    @Override
    public void addLog(AppLogInfo info) {
        DynamicObject row = new DynamicObject(Meta.entityType("bos_log_operation"));
        row.set("bizapp", info.getBizAppID());
        row.set("bizobj", info.getBizObjID());
        row.set("opname", info.getOpName());
        row.set("opdescription", info.getOpDescription());
        row.set("modifycontent", info.getModifyContentTag());
        row.set("user", Session.userId());
        row.set("org", Session.orgId());
        row.set("time", new Date());
        Store.save(row);
        Out.print("log: " + info.getBizObjID() + " " + info.getOpName() + ": " + info.getOpDescription());
    }
}

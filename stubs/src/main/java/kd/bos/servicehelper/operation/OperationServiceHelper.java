// Stand-in of the platform's operation service: runs an entity's operation (its operation plug-ins,
// validators and data work) without a form, through kd.bos.standin.Host.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Host.execute(entityNumber, operationKey, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        DynamicObject[] rows = new DynamicObject[pks.length];
        int n = 0;
        for (Object pk : pks) {
            DynamicObject row = Store.load(entityNumber, pk);
            if (row != null) {
                rows[n++] = row;
            }
        }
        return Host.execute(entityNumber, operationKey, java.util.Arrays.copyOf(rows, n), option);
    }
}

// Stand-in of the platform's operation service: runs an entity's operation (its operation plug-ins,
// validators and data work) without a form, through kd.bos.standin.Host.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Host.execute(entityNumber, operationKey, dataEntities, option);
    }
}

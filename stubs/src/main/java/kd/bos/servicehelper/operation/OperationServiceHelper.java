// Stands in for the platform: runs an operation with the plug-ins and validators the metadata registers for it.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objects,
        OperateOption option) {
        return Operations.execute(operationKey, entity, objects, option);
    }
}

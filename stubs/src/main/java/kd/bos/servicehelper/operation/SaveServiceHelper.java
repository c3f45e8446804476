// Stands in for the platform: direct saves (no operation plug-ins) and the full save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;
import kd.bos.standin.Orm;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        try (TXHandle tx = TX.required()) {
            try {
                Orm.save(objects);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        try (TXHandle tx = TX.required()) {
            try {
                Orm.update(objects);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    public static void update(DynamicObject object) {
        update(new DynamicObject[] {object});
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return Operations.execute("save", entity, objects, option);
    }
}

// Stands in for the platform: runs an operation as the platform does: the plug-ins registered for the entity and
// key get onPreparePropertys and onAddValidators; each validator gets the entities and validates,
// and any error fails the run; then, in one transaction, beginOperationTransaction, the write (save or
// delete; other keys write nothing) and endOperationTransaction; after the commit
// afterExecuteOperationTransaction, whose exception also fails the operation with its message.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String key, String entity, DynamicObject[] objects, OperateOption option) {
        MainEntityType type = MetadataLoader.get(entity);
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins =
            Plugins.create(type.getOperations().get(key), AbstractOperationServicePlugIn.class);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.initialize(type, opt);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validators));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.length];
        for (int i = 0; i < objects.length; i++) {
            extended[i] = new ExtendedDataEntity(objects[i]);
        }
        for (AbstractValidator v : validators.getValidators()) {
            v.initialize(key, opt);
            v.setDataEntities(extended);
            v.validate();
            result.getErrors().addAll(v.getErrors());
        }
        if (!result.getErrors().isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        Database.Scope tx = Database.begin("requiresNew");
        try {
            plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(key, objects)));
            if ("save".equals(key)) {
                Orm.save(objects);
            } else if ("delete".equals(key)) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject obj : objects) {
                    ids.add(obj.getPkValue());
                }
                Orm.delete(type, ids);
            }
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(key, objects)));
        } catch (RuntimeException e) {
            tx.markRollback();
            tx.close();
            result.setSuccess(false);
            result.getErrors().add(e.getMessage());
            return result;
        }
        tx.close();
        for (DynamicObject obj : objects) {
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        try {
            plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(key, objects)));
        } catch (RuntimeException e) {
            // the write stays committed; the operation is reported failed with the message
            result.setSuccess(false);
            result.getErrors().add(e.getMessage());
        }
        return result;
    }
}

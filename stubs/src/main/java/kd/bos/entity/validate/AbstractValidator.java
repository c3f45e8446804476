// Stands in for the platform: a validator of an operation; any error it adds fails the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private OperateOption option;
    private final List<String> errors = new ArrayList<>();

    public abstract void validate();

    /** Called by the operation runtime before setDataEntities. */
    public void initialize(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    /**
     * The stub ignores the data entity and keeps only the message text, while the platform records
     * each error against the record passed in.
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(message);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        if (level == ErrorLevel.Error) {
            errors.add(message);
        }
    }

    public List<String> getErrors() {
        return errors;
    }
}

// Stands in for the platform: the outcome of an operation: success, the saved pks, and the messages that failed it.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;

public class OperationResult implements IOperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The error messages of the validators, or of the exception that stopped the operation. */
    public List<String> getErrors() {
        return errors;
    }

    public String getMessage() {
        return String.join("\n", errors);
    }
}

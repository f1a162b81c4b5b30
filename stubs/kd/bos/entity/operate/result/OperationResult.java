// Stand-in for the kd.bos platform: the result of a save operation.
package kd.bos.entity.operate.result;

import java.util.List;

public class OperationResult {
    private final List<OperateErrorInfo> errors;

    public OperationResult(List<OperateErrorInfo> errors) {
        this.errors = errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }
}

// Stand-in for the kd.bos platform: one error of a save operation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

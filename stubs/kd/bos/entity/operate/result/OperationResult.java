// Stand-in for the host platform: an operation's result, failed once it holds an error-level message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ErrorLevel;

public class OperationResult implements IOperationResult {

    private final List<OperateErrorInfo> infos = new ArrayList<>();

    @Override
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        infos.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public boolean isSuccess() {
        return infos.stream().noneMatch(info -> info.getLevel() == ErrorLevel.Error);
    }
}

// Stand-in for the host platform: the result an operation returns.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public interface IOperationResult {

    void addErrorInfo(OperateErrorInfo errorInfo);
}

// Stand-in for the suite's shared module: the base of an operation's service.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {

    private OperateOption option = OperateOption.create();

    public void initialize(OperateOption option) {
        this.option = option;
    }

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void onReturnOperation(IOperationResult result) throws KDException {
    }

    public Map<String, String> getOperationVariable() {
        return option.getVariables();
    }
}

// Stand-in for the host platform: the base of an operation's validators.
package kd.bos.entity.validate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private String entityKey;

    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String entityKey) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.entityKey = entityKey;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public OperateOption getOption() {
        return option;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo("", level, dataEntity.getDataEntity().getPkValue(), entityKey);
        info.setMessage(message);
        dataEntity.getMessages().add(info);
    }
}

// Stand-in for the host platform: a record under validation, with the messages the validators give it.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final List<OperateErrorInfo> messages = new ArrayList<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public List<OperateErrorInfo> getMessages() {
        return messages;
    }
}

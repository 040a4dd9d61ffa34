// Stand-in for the suite's shared module: runs an operation as the host does, with the plug-ins the app's metadata gives it.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class TmcOperateServiceHelper {

    private static final Map<String, String> BILL_STATUS = new HashMap<>();

    static {
        BILL_STATUS.put("submit", "B");
        BILL_STATUS.put("audit", "C");
        BILL_STATUS.put("unaudit", "A");
    }

    public static OperationResult execOperate(String operateKey, String entityNumber, Object[] ids, OperateOption option) {
        return execOperate(operateKey, entityNumber, Store.load(entityNumber, ids), option);
    }

    /**
     * No transaction is used: on an exception, records already saved stay saved and only the ids
     * given to new records are removed, unlike the host platform, which rolls back the whole
     * operation.
     */
    public static OperationResult execOperate(String operateKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (dataEntities.length == 0) {
            return result;
        }
        List<Object> plugins = EntityMetadataCache.getOperationPlugins(entityNumber, operateKey).stream()
                .map(TmcOperateServiceHelper::newPlugin).collect(Collectors.toList());
        DynamicObject[] fresh = new DynamicObject[0];
        try {
            List<ExtendedDataEntity> entities = Arrays.stream(dataEntities).map(ExtendedDataEntity::new).collect(Collectors.toList());
            for (Object plugin : plugins) {
                if (plugin instanceof AbstractValidator && !"false".equals(option.getVariableValue("isneedvalidate", "true"))) {
                    ((AbstractValidator) plugin).initialize(entities.toArray(new ExtendedDataEntity[0]), option, entityNumber);
                    ((AbstractValidator) plugin).validate();
                }
            }
            entities.forEach(entity -> entity.getMessages().forEach(result::addErrorInfo));
            DynamicObject[] passed = entities.stream().filter(entity -> entity.getMessages().stream().noneMatch(info -> info.getLevel() == ErrorLevel.Error))
                    .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            if (passed.length == 0) {
                return result;
            }
            if (BILL_STATUS.containsKey(operateKey)) {
                Arrays.stream(passed).forEach(data -> data.set("billstatus", BILL_STATUS.get(operateKey)));
            }
            if ("save".equals(operateKey)) {
                fresh = Arrays.stream(passed).filter(data -> DynamicObject.toNumber(data.getPkValue()).signum() == 0).toArray(DynamicObject[]::new);
                Arrays.stream(fresh).forEach(data -> data.set("id", Store.nextId()));
            }
            // Only the first service plug-in runs, unlike the host platform, which runs every
            // service plug-in the operation lists.
            AbstractTmcBizOppService service = (AbstractTmcBizOppService) plugins.stream()
                    .filter(plugin -> plugin instanceof AbstractTmcBizOppService).findFirst().orElse(null);
            if (service != null) {
                service.initialize(option);
                service.process(passed);
            }
            if ("save".equals(operateKey) || BILL_STATUS.containsKey(operateKey)) {
                Store.save(passed);
            } else if ("delete".equals(operateKey)) {
                Store.delete(entityNumber, new QFilter("id", "in", Arrays.stream(passed).map(DynamicObject::getPkValue).toArray()).toArray());
            }
            if (service != null) {
                service.afterProcess(passed);
                service.onReturnOperation(result);
            }
        } catch (Exception e) {
            Arrays.stream(fresh).filter(data -> Store.load(entityNumber, data.getPkValue()) == null).forEach(data -> data.getValues().remove("id"));
            OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, null, entityNumber);
            info.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            result.addErrorInfo(info);
        }
        return result;
    }

    private static Object newPlugin(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + className + " can't be created", e);
        }
    }
}

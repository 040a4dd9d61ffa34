// Stand-in for the suite's shared module: its data helpers, over the host's.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    /**
     * This passes selectProperties to a loader that ignores it, so all fields load, unlike the
     * host platform, which loads only those listed.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    /** The rows of a multi-valued reference, one {"fbasedataid": value} per value. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject dataEntity, String field, DynamicObject[] values) {
        DynamicObjectCollection rows = new DynamicObjectCollection(dataEntity.getDataEntityType().getName(), field);
        for (DynamicObject value : values) {
            rows.addNew().set("fbasedataid", value);
        }
        return rows;
    }
}

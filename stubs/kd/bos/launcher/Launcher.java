// Stand-in for the host platform's part, an example launcher: runs an operation or an upgrade on records from a JSON data file.
package kd.bos.launcher;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * Reads a JSON data file and runs one of two modes. In upgrade mode it runs the file's "sql"
 * statements, calls the named upgrade service and prints every table. Otherwise it runs an
 * operation on the file's records, prints the result's messages and writes all records back into
 * the same file. Records that have an id go into the store and are addressed by id arguments.
 * Records without one are passed to the operation directly, but only when no id arguments are
 * given.
 */
public class Launcher {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));

    /** data.json entity operation [id ...] [name=value ...], or data.json upgrade class */
    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        ObjectNode data = (ObjectNode) MAPPER.readTree(file);
        if ("upgrade".equals(args[1])) {
            data.path("sql").forEach(sql -> DB.execute(DBRouteConst.BASE, sql.asText()));
            IUpgradeService service = (IUpgradeService) Class.forName(args[2]).getDeclaredConstructor().newInstance();
            System.out.println("success: " + service.afterExecuteSqlWithResult(null, null, null, null).isSuccess());
            for (Row table : DB.queryDataSet("tables", DBRouteConst.BASE, "select table_name from information_schema.tables where table_schema = 'PUBLIC'")) {
                System.out.println(table.getString("table_name"));
                DB.queryDataSet("rows", DBRouteConst.BASE, "select * from " + table.getString("table_name")).forEach(row -> System.out.println("  " + row.getValues()));
            }
            return;
        }
        RequestContext.get().setCurrUserId(data.path("user").asLong());
        List<DynamicObject> newRecords = new ArrayList<>();
        data.path("records").fields().forEachRemaining(entity -> entity.getValue().forEach(node -> {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
            read(record, node);
            if (node.has("id")) {
                Store.put(record);
            } else {
                newRecords.add(record);
            }
        }));
        List<Object> ids = new ArrayList<>();
        OperateOption option = OperateOption.create();
        for (int i = 3; i < args.length; i++) {
            if (args[i].contains("=")) {
                option.setVariableValue(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            } else {
                ids.add(Long.valueOf(args[i]));
            }
        }
        // With no id arguments, only the new records of the named entity (or of an alias of it)
        // are operated on. Arguments such as 100001 100002 load those ids from the store instead.
        OperationResult result = ids.isEmpty()
                ? TmcOperateServiceHelper.execOperate(args[2], args[1], newRecords.stream()
                        .filter(record -> record.getDataEntityType().getName().equals(EntityMetadataCache.getName(args[1])))
                        .toArray(DynamicObject[]::new), option)
                : TmcOperateServiceHelper.execOperate(args[2], args[1], ids.toArray(), option);
        System.out.println(result.isSuccess() ? "success" : "failed");
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println(info.getLevel() + " " + (info.getPkValue() == null ? "" : info.getPkValue() + " ") + info.getMessage());
        }
        ObjectNode records = MAPPER.createObjectNode();
        for (String entity : Store.entities()) {
            Store.all(entity).forEach(record -> records.withArray(entity).add(write(record)));
        }
        // New records still without an id after the operation are written back as well, so they
        // stay in the file.
        newRecords.stream().filter(record -> record.getPkValue() == null)
                .forEach(record -> records.withArray(record.getDataEntityType().getName()).add(write(record)));
        data.set("records", records);
        MAPPER.writeValue(file, data);
    }

    private static void read(DynamicObject record, JsonNode node) {
        node.fields().forEachRemaining(field -> {
            JsonNode value = field.getValue();
            if (value.isArray()) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(field.getKey());
                value.forEach(row -> read(rows.addNew(), row));
            } else if (value.isIntegralNumber()) {
                record.set(field.getKey(), value.asLong());
            } else if (value.isNumber()) {
                record.set(field.getKey(), value.decimalValue());
            } else if (value.isBoolean()) {
                record.set(field.getKey(), value.asBoolean());
            } else if (value.isTextual()) {
                String text = value.asText();
                record.set(field.getKey(), text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?") ? DynamicObject.toDate(text) : text);
            }
        });
    }

    private static ObjectNode write(DynamicObject record) {
        ObjectNode node = MAPPER.createObjectNode();
        for (Map.Entry<String, Object> field : record.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                ArrayNode rows = node.putArray(field.getKey());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(write(row)));
            } else if (value instanceof DynamicObject) {
                node.putPOJO(field.getKey(), ((DynamicObject) value).getPkValue());
            } else if (value instanceof BigDecimal) {
                node.put(field.getKey(), ((BigDecimal) value).scale() > 0 ? (BigDecimal) value : ((BigDecimal) value).setScale(1));
            } else if (value instanceof Date) {
                String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
                node.put(field.getKey(), text.endsWith(" 00:00:00") ? text.substring(0, 10) : text);
            } else if (value instanceof Number) {
                node.put(field.getKey(), ((Number) value).longValue());
            } else {
                node.putPOJO(field.getKey(), value);
            }
        }
        return node;
    }
}

// Stand-in for the host platform: the entity metadata, read from the app's metadata file.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class EntityMetadataCache {

    private static final JsonNode METADATA = read();
    private static final Map<String, String> ALIASES = new HashMap<>();

    static {
        METADATA.fields().forEachRemaining(entity -> entity.getValue().path("aliases")
                .forEach(alias -> ALIASES.put(alias.asText(), entity.getKey())));
    }

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(getName(entityNumber));
    }

    /** The entity's own name, for a name that is another name of the same records. */
    public static String getName(String entityNumber) {
        return ALIASES.getOrDefault(entityNumber, entityNumber);
    }

    public static String getDisplayName(String entityNumber) {
        return METADATA.path(getName(entityNumber)).path("name").asText(entityNumber);
    }

    /** The entity a reference field points at, by its path inside the entity ("entry.account"); null for other fields. */
    public static String getRefEntity(String entityNumber, String fieldPath) {
        JsonNode ref = METADATA.path(getName(entityNumber)).path("refs").get(fieldPath);
        return ref == null ? null : ref.asText();
    }

    /** The value a field without one reads, by its path inside the entity ("entry.opinion"); null for other fields. */
    public static Object getDefault(String entityNumber, String fieldPath) {
        JsonNode value = METADATA.path(getName(entityNumber)).path("defaults").get(fieldPath);
        return value == null ? null : value.isBoolean() ? value.booleanValue() : value.isNumber() ? value.decimalValue() : value.asText();
    }

    /** The plug-in classes of an operation, validators first, then its service. */
    public static List<String> getOperationPlugins(String entityNumber, String operationKey) {
        List<String> plugins = new ArrayList<>();
        METADATA.path(getName(entityNumber)).path("operations").path(operationKey).forEach(plugin -> plugins.add(plugin.asText()));
        return plugins;
    }

    private static JsonNode read() {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/am-metadata.json")) {
            return new ObjectMapper().readTree(in);
        } catch (IOException e) {
            throw new IllegalStateException("am-metadata.json can't be read", e);
        }
    }
}

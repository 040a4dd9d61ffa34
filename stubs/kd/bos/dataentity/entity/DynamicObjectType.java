// Stand-in for the host platform: an entity's type, named as in the app's metadata.
package kd.bos.dataentity.entity;

import kd.bos.entity.EntityMetadataCache;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(EntityMetadataCache.getDisplayName(name));
    }
}

// Stands in for the platform: the entity types read from the metadata files.
package kd.bos.entity;

import kd.bos.standin.MetadataLoader;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityId) {
        return MetadataLoader.get(entityId);
    }
}

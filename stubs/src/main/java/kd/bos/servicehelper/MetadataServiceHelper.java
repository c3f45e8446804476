// Stands in for the platform: the entity types read from the metadata files; an unknown entity throws KDException.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.MetadataLoader;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityId) {
        return MetadataLoader.get(entityId);
    }
}

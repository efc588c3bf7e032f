// Stand-in of the platform's metadata cache: entity types from metadata/*.json (see kd.bos.standin.Meta).
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.entityType(number);
    }
}

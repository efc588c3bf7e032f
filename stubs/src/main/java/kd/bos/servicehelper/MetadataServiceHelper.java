// Stand-in of the platform's metadata service: entity types from metadata/*.json.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.entityType(number);
    }
}

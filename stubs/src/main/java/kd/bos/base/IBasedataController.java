// Stand-in of the platform's base data controller (named in the metadata "controllers").
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public interface IBasedataController {
    default void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}

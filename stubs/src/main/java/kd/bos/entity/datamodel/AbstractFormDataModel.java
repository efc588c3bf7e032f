// Stand-in of the platform's form data model base class (see kd.bos.standin.FormModel).
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract int[] batchCreateNewEntryRow(String entry, TableValueSetter setter);
}

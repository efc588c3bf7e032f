// Stand-in of the platform's validator of an operation: the rows to check; errors go into the operation result.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final List<Integer> errorRows = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new OperateErrorInfo(message));
        errorRows.add(dataEntity == null ? -1 : dataEntity.getDataEntityIndex());
    }

    /** The errors added. */
    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    /** The index (in the batch) of the row of each error; -1 for an error of no row. */
    public List<Integer> getErrorRows() {
        return errorRows;
    }
}

// Stand-in of the platform's validator of an operation: the rows to check; errors go into the operation result.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String entityKey;
    private OperateOption option;
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final List<Integer> errorRows = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new OperateErrorInfo(getClass().getName(), message, dataEntity == null ? null : dataEntity.getBillPkId()));
        errorRows.add(dataEntity == null ? -1 : dataEntity.getDataEntityIndex());
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    /** The errors added, each with the pk of its row. */
    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    /** The index (in the batch) of the row of each error; -1 for an error of no row. */
    public List<Integer> getErrorRows() {
        return errorRows;
    }
}

// Stand-in of the platform's event where operation plug-ins add validators.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient ExtendedDataEntity[] dataEntities;
    private final transient List<AbstractValidator> validators = new ArrayList<>();

    public AddValidatorsEventArgs(Object source, ExtendedDataEntity[] dataEntities) {
        super(source);
        this.dataEntities = dataEntities;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }
}

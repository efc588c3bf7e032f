// Stand-in of the platform's event where operation plug-ins add validators.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<AbstractValidator> validators = new ArrayList<>();

    public AddValidatorsEventArgs(Object source) {
        super(source);
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }
}

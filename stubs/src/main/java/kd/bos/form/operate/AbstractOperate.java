// Stand-in of the platform's operation on a view: its key, type, option and view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String type;
    private final String operateName;
    private final OperateOption option;
    private final IFormView view;

    protected AbstractOperate(String operateKey, String type, String operateName, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.type = type;
        this.operateName = operateName;
        this.option = option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public String getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }

    public String getEntityId() {
        return view == null ? null : view.getEntityId();
    }
}

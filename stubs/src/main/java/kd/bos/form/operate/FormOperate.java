// Stand-in of the platform's form operation (see kd.bos.standin.Host for how it runs).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String type, String operateName, OperateOption option, IFormView view) {
        super(operateKey, type, operateName, option, view);
    }
}

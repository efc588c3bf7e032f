// Stand-in of the platform's event when a child form closed: its action id and returned data.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final transient Object returnData;
    private final transient Object parameter;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData, Object parameter) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
        this.parameter = parameter;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** The show parameter of the closed form. */
    public Object getParameter() {
        return parameter;
    }
}

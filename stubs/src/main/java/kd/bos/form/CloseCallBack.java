// Stand-in of the platform's close callback: the plug-in (or its class name) and the action id.
package kd.bos.form;

public class CloseCallBack {
    private Object plugin;
    private String className;
    private String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return plugin != null ? plugin.getClass().getName() : className;
    }

    public String getActionId() {
        return actionId;
    }
}

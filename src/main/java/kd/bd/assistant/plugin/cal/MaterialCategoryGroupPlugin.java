package kd.bd.assistant.plugin.cal;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;

public class MaterialCategoryGroupPlugin extends AbstractBasePlugIn {

    /**
     * Appends a copy suffix to the number and name of the copied record.
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        // A copy gets "+copy" appended to number and name, e.g. "G01" becomes "G01+copy".
        this.getModel().setValue("number", this.getModel().getValue("number") + "+copy");
        this.getModel().setValue("name",this.getModel().getValue("name") + "+copy");
    }

}

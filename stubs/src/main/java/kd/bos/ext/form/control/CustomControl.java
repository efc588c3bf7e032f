// Stand-in of the platform's custom control: the data pushed to it (printed).
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.standin.FormView;

public class CustomControl extends Control {
    private Object data;

    public CustomControl(String key, IFormView view) {
        super(key, view);
    }

    public void setData(Object data) {
        this.data = data;
        ((FormView) view).print(key + " data: " + JSON.toJSONString(data));
    }

    public Object getData() {
        return data;
    }
}

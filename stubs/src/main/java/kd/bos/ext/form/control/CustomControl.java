// Stand-in of the platform's custom control: the data pushed to it is printed.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.standin.FormView;

public class CustomControl extends Control {
    public CustomControl(String key, IFormView view) {
        super(key, view);
    }

    public void setData(Object data) {
        ((FormView) view).print(key + " data: " + JSON.toJSONString(data));
    }
}

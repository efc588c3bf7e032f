/*
 * Drives a batch-update dialog for cost-accounting info, where the field picked in combofield
 * decides how the update-value input looks and what it offers. After new data is created, and each
 * time combofield changes, three CalInfoBatchUpdFieldHelper calls run in the same order:
 * visibility, then property, then options. The updatevaluef7 picker routes its selection list
 * through the helper's filter. On OK the value is checked, and then batchUpdate runs inside a
 * trace span.
 */
package kd.bd.assistant.plugin.cal;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * @desc batch update field form plugin
 */
public class CalInfoBatchUpdFieldFormPlugin extends AbstractBasePlugIn
        implements BeforeF7SelectListener {
  private static final Log log = LogFactory.getLog(CalInfoBatchUpdFieldFormPlugin.class);

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // This is the same visibility, property, options order used in propertyChanged, so a new
    // dialog starts in the state it would reach after choosing the default field.
    CalInfoBatchUpdFieldHelper.setUpdValVisibility(getView());
    CalInfoBatchUpdFieldHelper.setUpdValProp(getView(), getModel());
    CalInfoBatchUpdFieldHelper.setUpdValOptions(getView(), getModel());
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String key = e.getProperty().getName();
    // Only combofield is handled; changes to any other property do nothing beyond the base class.
    switch (key) {
      case "combofield":
        //need set visibility of updatevaluef7 prop field
        CalInfoBatchUpdFieldHelper.setUpdValVisibility(getView());
        CalInfoBatchUpdFieldHelper.setUpdValProp(getView(), getModel());
        CalInfoBatchUpdFieldHelper.setUpdValOptions(getView(), getModel());
        break;
    }
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners("btnok");
    BasedataEdit updatevaluef7 = this.getControl("updatevaluef7");
    // Registering this plugin as the listener sends every F7 selection on updatevaluef7 through
    // beforeF7Select below.
    updatevaluef7.addBeforeF7SelectListener(this);
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control source = (Control) evt.getSource();
    // The key is lowercased before matching, so a control key written as "BtnOk" still reaches the
    // btnok case.
    String key = source.getKey().toLowerCase();
    switch (key) {
      case "btnok":
        String fieldStr = (String) this.getModel().getValue("combofield");
        Object updValF7 = this.getModel().getValue("updatevaluef7");
        boolean isGroupField = "group".equals(fieldStr);
        // For the "group" field the value must be a picked base-data record; an empty or
        // non-record value shows a tip asking for the inventory category, and no update runs.
        if (isGroupField && !(updValF7 instanceof DynamicObject)) {
          String msg = ResManager.loadKDString("请按要求填写“存货类别”。", "CalInfoBatchUpdFieldFormPlugin_0",
                  "bd-assistant-formplugin");
          this.getView().showTipNotification(msg);
          return;
        }

        // Try-with-resources closes the span even if batchUpdate throws.
        try (TraceSpan span = Tracer.create("bd CalInfoBatchUpdFieldFormPlugin",
                "click:CalInfoBatchUpdFieldHelper.batchUpdate")) {
          log.info("click ok button, execute bd CalInfoBatchUpdFieldHelper.batchUpdate");
          CalInfoBatchUpdFieldHelper.batchUpdate(this.getView(), this.getModel());
        }
        break;
    }
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent f7Event) {
    BasedataEdit edit = (BasedataEdit) f7Event.getSource();
    // Only updatevaluef7 gets a filter; any other F7 source passes through unchanged.
    switch (edit.getKey()) {
      case "updatevaluef7":
        // filter the update value F7 list
        CalInfoBatchUpdFieldHelper.updValF7Filter(f7Event, this.getView());
        break;
    }
  }
}

/*
 * Keeps a route-config bill's opkey combo in step with the selected form, and fills in the bill's
 * name and number on save. afterBindData and every change of formid rebuild the combo from that
 * form's operations, keeping only entity operations. A formid change also clears opkey first. On
 * save, name is set to the form's display name plus "-" and the operation name, and number is set
 * to the form id plus "_" and the opkey.
 */
package kd.bd.assistant.formplugin.mmc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 路由配置编辑
 * <p>
 */
public class MmcRouteCfgEditPlugin extends AbstractBillPlugIn {

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		this.initOpKey();
	}

	private void initOpKey() {
		// formid holds a referenced object whose "id" string is the form id used for the metadata
		// lookups.
		final Object formid = this.getModel().getValue("formid");
		// With no formid the list stays empty, so the combo is emptied.
		List<ComboItem> newItems = new ArrayList<ComboItem>(4);
		if (formid != null) {
			List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(((DynamicObject) formid).getString("id"));
			for (final Map<String, Object> op : ops) {
				final String opTypeId = (String) op.get("type");
				if (OperationTypeCache.isEntityOperation(opTypeId)) {// 只处理实体操作。
					String opKey = (String) op.get("key");
					Map<String, String> mapLocaleString = (Map<String, String>) op.get("name");
					String opName = opKey;
					if (mapLocaleString != null) {
						// An operation whose name resolves to "Save" with key "save" gets the
						// caption "Save(save)"; without a name map the caption is just the key.
						opName = LocaleString.fromMap(mapLocaleString).toString() + "(" + opKey + ")";
					}
					final ComboItem item = new ComboItem();
					item.setValue(opKey);
					item.setCaption(new LocaleString(opName));
					newItems.add(item);
				}
			}
		}
		final ComboEdit comboEdit = this.getView().getControl("opkey");
		comboEdit.setComboItems(newItems);
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String name = e.getProperty().getName();
		if ("formid".equals(name)) {
			// opkey is cleared before the rebuild so that it cannot keep an operation key
			// belonging to the previous form.
			this.getModel().setValue("opkey", null);
			this.initOpKey();
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String operationKey = evt.getOperationKey();
		// Name and number are set here, before the save operation runs, so that they are stored
		// with the bill.
		if ("save".equals(operationKey)) {
			final Object formid = this.getModel().getValue("formid");
			final String opkey = (String) this.getModel().getValue("opkey");
			StringBuilder name = new StringBuilder();
			StringBuilder number = new StringBuilder();
			if (formid != null) {
				String formidkey = ((DynamicObject) formid).getString("id");

				name.append(MetadataServiceHelper.getDataEntityType(formidkey).getDisplayName().toString());

				number.append(formidkey);

				// For example, form id "bd_material" with opkey "audit" gives the number
				// "bd_material_audit", and with no opkey the number is just "bd_material". The "-"
				// and operation name are added to name only when operation metadata is found.
				if (StringUtils.isNotEmpty(opkey)) {
					number.append("_");
					number.append(opkey);

					Map<String, Object> op = EntityMetadataCache.getDataEntityOperate(formidkey, opkey);
					if (op != null) {
						Map<String, String> mapName = (Map<String, String>) op.get("name");
						String opName = LocaleString.fromMap(mapName).toString();
						name.append("-");
						name.append(opName);
					}
				}
			}

			// With no formid, both name and number are set to empty strings.
			this.getModel().setValue("name", name.toString());
			this.getModel().setValue("number", number.toString());

		}
	}
}

/*
 * Form plugin for the proxyentry grid of proxy and direct-link accounts on a bank-account form.
 * After binding, it loads the account's enabled am_proxyinquiryaccount records into the grid
 * without firing change events or changing the form's dirty flag. The p_currency selector in the
 * grid offers only the account's currencies that no other row uses yet. A change to the account's
 * currency set is undone if it drops a currency the grid still uses. Each added grid row takes the
 * SWIFT code of the chosen bank.
 */
package kd.bd.assistant.plugin.bankaccount;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BankAccountProxyInfoEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * bank account field.
     */
    public static final String BANKACCT = "bankacct";
    private static final String SWIFT_CODE = "swift_code";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This plugin is registered only on p_currency, so beforeF7Select is raised for that field
        // alone.
        BasedataEdit currencyEdit = this.getControl("p_currency");
        currencyEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long accountId = (Long) this.getModel().getValue("id");
        QFilter qFilter = new QFilter(BANKACCT, "=", accountId);
        // Only enabled records of this account are read. The select aliases bankacct.id and
        // currency.id so getLong can read the ids directly.
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection proxyInquiryAccounts = QueryServiceHelper.query("am_proxyinquiryaccount",
                "bankacct.id bankacct,currency.id currency,proxyinquiryaccount,payaccount,swift_code",
                new QFilter[] {qFilter});
        // With no records the grid is left exactly as binding produced it.
        if (proxyInquiryAccounts == null || proxyInquiryAccounts.isEmpty()) {
            return;
        }
        // The field order declared here must match each addRow array: currency id, query account,
        // pay account, SWIFT code.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("p_currency", new Object[0]).addField("p_queryaccount", new Object[0]).addField("p_payaccount", new Object[0])
            .addField(SWIFT_CODE, new Object[0]);
        for (DynamicObject proxyInquiryAccount : proxyInquiryAccounts) {
            vs.addRow(new Object[] {proxyInquiryAccount.getLong("currency"), proxyInquiryAccount.getString("proxyinquiryaccount"),
                proxyInquiryAccount.getString("payaccount"), proxyInquiryAccount.getString(SWIFT_CODE)});
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows created between beginInit and endInit fire no propertyChanged. The data-changed
        // flag is then restored to its value read before the rows were added.
        model.beginInit();
        boolean isDataChange = model.getDataChanged();
        model.batchCreateNewEntryRow("proxyentry", vs);
        model.setDataChanged(isDataChange);
        model.endInit();
        // The grid is refreshed explicitly after the batch insert so the view shows the loaded
        // rows.
        this.getView().updateView("proxyentry");

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        FieldEdit fieldEdit = (FieldEdit) evt.getSource();
        String propName = fieldEdit.getKey();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();

        if ("p_currency".equals(propName)) {
            DynamicObjectCollection currencyCol = (DynamicObjectCollection) this.getModel().getValue("currency");
            // Starts from the account's currency multi-select field, whose items hold each
            // currency under fbasedataid.
            Set<Long> currencyIDs =
                    currencyCol.stream().map(s -> s.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            DynamicObject currency = (DynamicObject) this.getModel().getValue("p_currency");

            // Currencies used by any grid row, the current row included, are removed, and the
            // current row's own currency is then added back so it stays selectable. For example,
            // account {1,2,3}, rows using 1 and 2, current row on 2: the set becomes {3}, then
            // {2,3}.
            List<Long> selectedCurrencys = this.getModel().getEntryEntity("proxyentry").stream()
                    .filter(s -> s.getDynamicObject("p_currency") != null).map(s -> s.getDynamicObject("p_currency").getLong("id"))
                    .collect(Collectors.toList());

            if (!selectedCurrencys.isEmpty()) {
                currencyIDs.removeAll(selectedCurrencys);
            }

            if (currency != null) {
                currencyIDs.add(currency.getLong("id"));
            }
            QFilter currencyQFilter = new QFilter("id", "in", currencyIDs);
            showParameter.getListFilterParameter().setFilter(currencyQFilter);

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        ChangeData[] valueSet = args.getChangeSet();
        // Only the first entry of the change set is read.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();

        if ("currency".equals(propName)) {
            Set<Long> selectedCurrencys = this.getModel().getEntryEntity("proxyentry").stream()
                .filter(s -> s.getDynamicObject("p_currency") != null).map(s -> s.getDynamicObject("p_currency").getLong("id"))
                .collect(Collectors.toSet());
            // If no grid row has a currency yet, any change to the account's currencies is
            // accepted.
            if (!selectedCurrencys.isEmpty()) {
                DynamicObjectCollection currencys = (DynamicObjectCollection)newValue;
                Set<Long> currencyIDs =
                    currencys.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

                // Rejects removing a currency that the grid still uses. For example, with the grid
                // using {1,2} and a new selection of {1,3}, currency 2 is missing, so a tip is
                // shown and the old value is restored.
                if (!currencyIDs.containsAll(selectedCurrencys)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("该币种存在代理/直联账号，请先删除代理/直联账号信息。", "XKAM-C-344633", "bd-assistant-formplugin"));
                    // The old value is restored without raising propertyChanged, so this rollback
                    // does not run this check again.
                    setValWithoutPropChgEvt(this.getView(), this.getModel(), Collections.singletonMap("currency", oldValue));
                }
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if ("proxyentry".equals(name)) {
            DynamicObject bank = (DynamicObject) this.getModel().getValue("bank");
            // 未选择开户行时不带出SWIFT码
            String swCode = bank == null ? null : bank.getString(SWIFT_CODE);
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // Only the first of the added rows gets the SWIFT code.
            RowDataEntity rowDataEntity = rowDataEntities[0];
            this.getModel().setValue(SWIFT_CODE, swCode, rowDataEntity.getRowIndex());

        }
    }

    /**
     * Each value is set between beginInit and endInit so no propertyChanged fires, and each
     * changed field is then refreshed on the view, because the model change alone is not shown.
     */
    private void setValWithoutPropChgEvt(IFormView view, IDataModel model, Map<String, Object> valueMap) {
        model.beginInit();
        for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
        model.endInit();

        for (String prop : valueMap.keySet()) {
            view.updateView(prop);
        }
    }
}

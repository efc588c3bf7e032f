/*
 * Checks the proxy inquiry entry on bank account 10, which carries currencies CNY, USD and EUR and
 * has proxy rows for USD (enabled) and EUR (disabled).
 */
package kd.bd.assistant.plugin.bankaccount;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class BankAccountProxyInfoEditTest {
    private static Scenario run(String steps) {
        return Scenario.run("""
                {"rows": {"bd_currency": [{"id": 1, "number": "CNY"}, {"id": 2, "number": "USD"}, {"id": 3, "number": "EUR"}],
                  "bd_finorginfo": [{"id": 5, "number": "B1", "swift_code": "CMBCCNBS"}],
                  "bd_accountbanks": [{"id": 10, "number": "A1", "bank": 5, "currency": [1, 2, 3]}],
                  "am_proxyinquiryaccount": [{"id": 20, "bankacct": 10, "currency": 2, "proxyinquiryaccount": "Q1", "enable": "1"},
                   {"id": 21, "bankacct": 10, "currency": 3, "proxyinquiryaccount": "Q2", "enable": "0"}]},
                 "open": {"form": "bd_accountbanks", "pk": 10}, "steps": [%s]}""".formatted(steps));
    }

    @Test
    public void enabledProxyAccountsLoadWithoutMarkingFormChanged() {
        // Only the enabled row loads, and loading it does not mark the form as changed.
        run("").shows("data: {id=10", "proxyentry[0]: {seq=1, p_currency=USD#2, p_queryaccount=Q1").lacks("Q2", "(changed)");
    }

    @Test
    public void currencyF7OffersAccountCurrenciesNotUsedByOtherRows() {
        // Row 0 may pick any of the account's currencies; the new row 1 loses USD, which row 0
        // already uses.
        run("{\"f7\": \"p_currency\", \"row\": 0}, {\"addRow\": \"proxyentry\"}, {\"f7\": \"p_currency\", \"row\": 1}")
                .shows("filter=id in (1,2,3)", "filter=id in (1,3)");
    }

    @Test
    public void removingCurrencyUsedByProxyRowIsRefusedAndReverted() {
        // Dropping USD, which a proxy row uses, is refused with a tip and the currency field is
        // restored; dropping CNY goes through.
        run("{\"set\": \"currency\", \"value\": [1, 3]}")
                .shows("tip: 该币种存在代理/直联账号，请先删除代理/直联账号信息。", "updateView currency", "currency=[CNY#1, USD#2, EUR#3]");
        run("{\"set\": \"currency\", \"value\": [2, 3]}").lacks("tip:").shows("currency=[USD#2, EUR#3]");
    }

    @Test
    public void newProxyRowGetsBankSwiftCode() {
        // A new proxy row copies the SWIFT code of bank 5.
        run("{\"addRow\": \"proxyentry\"}").shows("proxyentry[1]: {seq=2, swift_code=CMBCCNBS}");
    }
}

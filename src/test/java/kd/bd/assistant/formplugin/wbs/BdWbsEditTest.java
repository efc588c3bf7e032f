/*
 * Checks the defaults of a new or copied WBS: its flags, project and accounting org. run sets
 * session user 1 and the given org. Orgs 100 and 101 are accounting orgs and 102 is not, and
 * project 202 has accounting org 101.
 */
package kd.bd.assistant.formplugin.wbs;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class BdWbsEditTest {
    private static Scenario run(long org, String open, String steps) {
        return Scenario.run("{'session': {'user': 1, 'org': " + org + "}," + """
                'rows': {'bos_org': [{'id': 100, 'number': 'O1', 'fisaccounting': true}, {'id': 101, 'number': 'O2', 'fisaccounting': true},
                   {'id': 102, 'number': 'O3'}],
                  'bd_project': [{'id': 201, 'number': 'P1'}, {'id': 202, 'number': 'P2', 'accountorg': 101}],
                  'bd_assistant_wbs': [{'id': 501, 'project': 201, 'isplan': true, 'ischeck': false, 'isinvoice': true, 'accountingorg': 102}]},
                 'open': """ + open + ", 'steps': [" + steps + "]}");
    }

    @Test
    public void newTakesProjectDefaultsAndAccountingOrg() {
        run(100, "{'form': 'bd_assistant_wbs', 'customParams': {'project': 202}}", "")
                .shows("isplan=false, ischeck=true, isinvoice=false", "project=P2#202", "accountingorg=O2#101");
        // Project 201 has no accounting org, so session org 100 is used; session org 102 is not an
        // accounting org and gives null.
        run(100, "{'form': 'bd_assistant_wbs', 'customParams': {'project': 201}}", "").shows("accountingorg=O1#100");
        run(102, "{'form': 'bd_assistant_wbs', 'customParams': {'project': 201}}", "").shows("accountingorg=null");
        // A new WBS created under list node 501 takes 501 as its parent and takes 501's accounting
        // org 102.
        run(100, "{'form': 'bos_list', 'entity': 'bd_assistant_wbs'}", "{'node': '501'}, {'op': 'new'}").shows("parent=501, accountingorg=O3#102");
    }

    @Test
    public void copyGetsSameDefaults() {
        // Copying 501 opens an ADDNEW form with the default flags, not with 501's own flags.
        run(100, "{'form': 'bd_assistant_wbs', 'pk': 501}", "{'copy': true}").shows("ADDNEW", "isplan=false, ischeck=true, isinvoice=false");
    }
}

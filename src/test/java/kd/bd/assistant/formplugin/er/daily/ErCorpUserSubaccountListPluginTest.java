/*
 * Checks the corporate user subaccount list filter, and the extension rows the list writes for
 * users found in a plain SQL user table.
 */
package kd.bd.assistant.formplugin.er.daily;

import org.junit.Test;

import kd.bos.standin.Scenario;

public class ErCorpUserSubaccountListPluginTest {
    /**
     * The sql placeholder follows the two create statements, so any extra statements must begin
     * with a comma.
     */
    private static Scenario run(String sql, String rows) {
        return Scenario.run("""
                {"sql": ["create table t_sec_user(fid bigint)", "create table t_sec_user_e(fid bigint, fauditstatus varchar(1))"%s],
                 "rows": {"er_corpusersubaccount": [%s]}, "open": {"form": "bos_list", "entity": "er_corpusersubaccount"}}
                """.formatted(sql, rows));
    }

    @Test
    public void listsEnabledFullTimeUsersOnly() {
        // U2 is disabled, U3 is part-time and U4 has number 0, so only U1 is listed.
        run("", """
                {"id": 1, "number": "U1", "entryentity": [{"ispartjob": false}]}, {"id": 2, "number": "U2", "enable": false, "entryentity": [{}]},
                 {"id": 3, "number": "U3", "entryentity": [{"ispartjob": true}]}, {"id": 4, "number": "0", "entryentity": [{}]}""")
                .shows("rows: 1", "row 0: number=U1");
    }

    @Test
    public void usersWithoutExtensionRowGetOne() {
        // Users 2 and 3 have no t_sec_user_e row, so each gets one with status A; user 1 already
        // has a row, so nothing is inserted for it.
        run(", \"insert into t_sec_user values (1), (2), (3)\", \"insert into t_sec_user_e values (1, 'B')\"", "")
                .shows("[h2] T_SEC_USER_E: {FID=2, FAUDITSTATUS=A}", "[h2] T_SEC_USER_E: {FID=3, FAUDITSTATUS=A}").lacks("FID=1");
    }
}

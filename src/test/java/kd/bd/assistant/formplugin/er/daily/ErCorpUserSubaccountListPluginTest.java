package kd.bd.assistant.formplugin.er.daily;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.standin.Scenario;
import kd.bos.standin.Sql;

public class ErCorpUserSubaccountListPluginTest {
    private static Scenario run(String sql, String rows) {
        return Scenario.run("""
                {"sql": ["create table t_sec_user(fid bigint)", "create table t_sec_user_e(fid bigint, fauditstatus varchar(1))"%s],
                 "rows": {"er_corpusersubaccount": [%s]}, "open": {"form": "bos_list", "entity": "er_corpusersubaccount"}}
                """.formatted(sql, rows));
    }

    @Test
    public void listsEnabledFullTimeUsersOnly() {
        run("", """
                {"id": 1, "number": "U1", "entryentity": [{"ispartjob": false}]}, {"id": 2, "number": "U2", "enable": false, "entryentity": [{}]},
                 {"id": 3, "number": "U3", "entryentity": [{"ispartjob": true}]}, {"id": 4, "number": "0", "entryentity": [{}]}""")
                .shows("rows: 1", "row 0: number=U1");
    }

    @Test
    public void usersWithoutExtensionRowGetOne() {
        run(", \"insert into t_sec_user values (1), (2), (3)\", \"insert into t_sec_user_e values (1, 'B')\"", "");
        assertEquals("1B 2A 3A ", Sql.query("select fid, fauditstatus from t_sec_user_e order by fid", new Object[0], rs -> {
            StringBuilder s = new StringBuilder();
            while (rs.next()) {
                s.append(rs.getLong(1)).append(rs.getString(2)).append(' ');
            }
            return s.toString();
        }));
    }
}

/*
 * Checks how OrgHelper picks bankroll orgs from a user's permissions. given runs a scenario that
 * only sets session user 1, the current org and the permissions, and then the helper is called
 * directly.
 */
package kd.bd.assistant.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Scenario;

public class OrgHelperTest {
    private static void given(long org, String user) {
        Scenario.run("""
                {"session": {"user": 1, "org": %d}, "settings": {"permissions": {"users": {"1": %s}}},
                 "rows": {"bos_org": [{"id": 100, "enable": true, "fisbankroll": true}, {"id": 101, "enable": false, "fisbankroll": true},
                   {"id": 102, "enable": true}, {"id": 103, "enable": true, "fisbankroll": true}]}}""".formatted(org, user));
    }

    @Test
    public void authorizedBankOrgsAreTheUsersEnabledBankrollOrgs() {
        // Of the permitted orgs 100, 101 and 102, only 100 is both enabled and bankroll; all orgs
        // with wildcard rights give 100 and 103.
        given(100, "{\"orgs\": [100, 101, 102], \"items\": {\"am_accountbank\": [\"p1\"]}}");
        assertEquals(List.of(100L), OrgHelper.getAuthorizedBankOrgId(1L, null, "am_accountbank", "p1"));
        given(100, "{\"allOrgs\": true, \"items\": {\"*\": [\"*\"]}}");
        assertEquals(List.of(100L, 103L), OrgHelper.getAuthorizedBankOrgId(1L, "am", "am_accountbank", "p1"));
    }

    @Test
    public void currentPermOrgIsCurrentBankrollOrgElseFirstAuthorisedElseError() {
        String perm = "{\"orgs\": [100, 102, 103], \"items\": {\"am_accountbank\": [\"p1\"]}}";
        given(103, perm);
        // Current org 103 is permitted and bankroll, so it is chosen.
        assertEquals(103L, OrgHelper.getCurrentPermOrg("am_accountbank", "p1").getPkValue());
        given(102, perm.replace("100, ", ""));
        // Current org 102 is not bankroll, so the first permitted bankroll org, 103, is taken.
        assertEquals(103L, OrgHelper.getCurrentPermOrg("am_accountbank", "p1").getPkValue());
        // With no permissions at all, the call throws.
        given(102, "{}");
        assertEquals("您没有有权限的组织！",
                assertThrows(KDBizException.class, () -> OrgHelper.getCurrentPermOrg("am_accountbank", "p1")).getMessage());
    }
}

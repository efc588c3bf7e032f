// Stand-in of the platform's code rule helper. Code rules are the store rows of bos_coderule
// (number, name, bizobject: the entity number, enable, org: the org the rule is for, empty for all).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    /** Whether an enabled rule exists for the entity (and for the org, when one is given). */
    public static boolean isExist(String entityNumber, DynamicObject dataEntity, String orgId) {
        for (DynamicObject rule : Store.all("bos_coderule")) {
            long org = rule.getLong("org");
            if (entityNumber.equals(rule.getString("bizobject")) && rule.getBoolean("enable")
                    && (orgId == null || org == 0L || String.valueOf(org).equals(orgId))) {
                return true;
            }
        }
        return false;
    }
}

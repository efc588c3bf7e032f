// Stand-in of the costing app's business-finance parameter service: the history upgrade records one
// row of cal_scmbizfin_upgrade (costaccount, calorg, time) per enabled cost account of cal_bd_costaccount;
// markUpgraded sets "upgrade" on the bd_scmbizfin_param records.
package kd.bos.standin.services;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public class CalScmBizFinParamService {
    /** Upgrades the given cost accounts; the upgraded ones with their cost org. */
    public Map<Long, Long> upgradeByCalAccount(Collection<Long> costAccountIds) {
        Map<Long, Long> result = new LinkedHashMap<>();
        for (Long id : costAccountIds) {
            DynamicObject account = Store.load("cal_bd_costaccount", id);
            if (account == null || !account.getBoolean("enable")) {
                continue;
            }
            DynamicObject row = new DynamicObject(Meta.entityType("cal_scmbizfin_upgrade"));
            row.set("costaccount", id);
            row.set("calorg", account.getLong("calorg"));
            row.set("time", new Date());
            Store.save(row);
            result.put(id, account.getLong("calorg"));
        }
        return result;
    }

    public boolean markUpgraded() {
        for (DynamicObject param : Store.all("bd_scmbizfin_param")) {
            param.set("upgrade", Boolean.TRUE);
            Store.save(param);
        }
        return true;
    }
}

// Stand-in of the costing app's inventory category refresh: the cal_balance rows of each material
// costing info's material (and create org, when it has one) take the info's category as "materialcategory".
package kd.bos.standin.services;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class CalMaterialCategoryService {
    /** Refreshes the balances of the given material costing infos; the number of rows changed. */
    public int materialCategoryChangedRefreshCalData(Collection<Long> materialCalInfoIds) {
        int changed = 0;
        for (Long id : materialCalInfoIds) {
            DynamicObject info = Store.load("bd_materialcalinfo", id);
            if (info == null) {
                continue;
            }
            long org = info.getLong("createorg");
            for (DynamicObject bal : Store.all("cal_balance")) {
                if (bal.getLong("material") == info.getLong("masterid") && (org == 0L || bal.getLong("calorg") == org)
                        && bal.getLong("materialcategory") != info.getLong("group")) {
                    bal.set("materialcategory", info.getLong("group"));
                    Store.save(bal);
                    changed++;
                }
            }
        }
        return changed;
    }
}

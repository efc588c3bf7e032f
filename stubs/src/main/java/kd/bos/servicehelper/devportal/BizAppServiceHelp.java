// Stand-in of the platform's app registry: the store rows of bos_devportal_bizapp (id, number, name, bizcloud).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public final class BizAppServiceHelp {
    private BizAppServiceHelp() {
    }

    public static DynamicObjectCollection getAllBizApps() {
        return new DynamicObjectCollection(Meta.entityType("bos_devportal_bizapp"), Store.all("bos_devportal_bizapp"));
    }
}

// Stand-in of the platform's cloud registry: the store rows of bos_devportal_bizcloud (id, number, name).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

public final class BizCloudServiceHelp {
    private BizCloudServiceHelp() {
    }

    public static DynamicObjectCollection getAllBizClouds() {
        return new DynamicObjectCollection(Meta.entityType("bos_devportal_bizcloud"), Store.all("bos_devportal_bizcloud"));
    }
}

// Stand-in of the platform's app metadata cache: apps are the store rows of bos_devportal_bizapp
// (id, number); an app without a row is known by its number.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        for (DynamicObject row : Store.all("bos_devportal_bizapp")) {
            if (appNumber.equals(row.getString("number")) || appNumber.equals(row.getString("id"))) {
                return new AppInfo(row.getString("id"));
            }
        }
        return new AppInfo(appNumber);
    }
}

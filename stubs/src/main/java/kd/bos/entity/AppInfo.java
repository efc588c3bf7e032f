// Stand-in of the platform's app description: the id of an app (rows of bos_devportal_bizapp).
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

// Stand-in of the platform's OrgProp: a base data property with its org function (metadata "orgFunc").
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private String orgFunc;

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}

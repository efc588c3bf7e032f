// Stand-in of the platform's OrgProp: a base data property.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}

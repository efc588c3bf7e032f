// Stand-in of the platform's check box property: defaults to false.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setDefValue(Boolean.FALSE);
    }
}

// Stand-in of the platform's IntegerProp: a plain field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
}

// Stand-in of the platform's DateProp: a plain field property.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
}

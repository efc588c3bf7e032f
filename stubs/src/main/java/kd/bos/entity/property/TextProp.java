// Stand-in of the platform's TextProp: a plain field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}

// Stand-in of the platform's multi-select combo property.
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}

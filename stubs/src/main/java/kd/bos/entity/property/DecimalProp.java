// Stand-in of the platform's decimal property: defaults to zero.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        setDefValue(BigDecimal.ZERO);
    }
}

// Stand-in of the platform's AssistantProp: a base data property.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
}

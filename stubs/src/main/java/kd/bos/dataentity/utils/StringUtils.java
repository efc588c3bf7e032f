// Stand-in of the platform's data entity string helper: the commons-lang3 helpers.
package kd.bos.dataentity.utils;

@SuppressWarnings("deprecation")
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}

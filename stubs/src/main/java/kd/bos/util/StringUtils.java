// Stand-in of the platform's string helper: the commons-lang3 helpers.
package kd.bos.util;

@SuppressWarnings("deprecation")
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}

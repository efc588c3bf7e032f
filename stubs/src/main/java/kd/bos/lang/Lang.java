// Stand-in of the platform's language enum.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language of a code such as "zh_CN" or "en-US"; null when unknown. */
    public static Lang from(String code) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(code == null ? null : code.replace('-', '_'))) {
                return l;
            }
        }
        return null;
    }
}

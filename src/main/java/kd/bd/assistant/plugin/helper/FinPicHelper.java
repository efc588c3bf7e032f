/*
 * Builds full image addresses for financial institution pictures by prefixing a stored relative
 * path with the image server address read from the bd_finorginfo form parameter.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 金融机构图片地址
 */
public class FinPicHelper {
    private static final String FORM_ID = "bd_finorginfo";
    private static final String IMAGE_SERVER_KEY = "imageserverurl";

    /**
     * 存储的相对路径加上图片服务器地址，已是完整地址的原样返回。
     */
    public static String getRealPath(String path) {
        if (StringUtils.isBlank(path) || path.matches("(?i)^(https?:)?//.*")) {
            return path;
        }
        Object server = SystemParamServiceHelper.getBillParameter(FORM_ID, IMAGE_SERVER_KEY);
        // With no configured server the path is returned as it is.
        if (server == null || StringUtils.isBlank(server.toString())) {
            return path;
        }
        // Exactly one slash joins the parts: server "srv/" and path "/a.png" give "srv/a.png".
        return StringUtils.removeEnd(server.toString(), "/") + "/" + StringUtils.removeStart(path, "/");
    }
}

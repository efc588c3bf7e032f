// Stand-in of the platform's service factory: hands out the stand-in's implementations of the
// platform services the code asks for; any other service is refused.
package kd.bos.service;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.services.OperationLog;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == PermissionService.class) {
            return (T) new PermissionService() {
                @Override
                public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
                        List<Long> orgIds) {
                    return PermissionServiceHelper.getDataRule(userId, appId, entityNum, permItemId);
                }
            };
        }
        if (type == ILogService.class) {
            return (T) new OperationLog();
        }
        throw new KDBizException("No stand-in for service " + type.getName());
    }
}

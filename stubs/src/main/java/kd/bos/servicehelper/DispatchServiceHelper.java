// Stand-in of the platform's cross-app service dispatch: the services of other apps that the code
// calls are small replacements in kd.bos.standin.services, registered here by cloud, app and name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.standin.services.CalMaterialCategoryService;
import kd.bos.standin.services.CalScmBizFinParamService;
import kd.bos.standin.services.CostObjectService;
import kd.bos.standin.services.ProfitCenterService;

/**
 * Only the four services mapped below can be reached, and any other cloud, app or service name
 * throws KDBizException; the platform's helper dispatches to the services that the named app
 * publishes.
 */
public final class DispatchServiceHelper {
    private static final Map<String, Class<?>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("bd/bd/ProfitCenterService", ProfitCenterService.class);
        SERVICES.put("macc/cad/CostObjectService", CostObjectService.class);
        SERVICES.put("fi/cal/CalScmBizFinParamService", CalScmBizFinParamService.class);
        SERVICES.put("fi/cal/CalMaterialCategoryService", CalMaterialCategoryService.class);
    }

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String name = cloudId + "/" + appId + "/" + serviceName;
        Class<?> type = SERVICES.get(name);
        if (type == null) {
            throw new KDBizException("No service " + name);
        }
        int count = params == null ? 0 : params.length;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == count) {
                try {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new KDBizException(String.valueOf(e.getCause()));
                } catch (ReflectiveOperationException e) {
                    throw new KDBizException("Service " + name + "." + methodName + " failed: " + e);
                }
            }
        }
        throw new KDBizException("No method " + methodName + " of service " + name);
    }
}

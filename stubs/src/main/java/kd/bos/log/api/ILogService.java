// Stand-in of the platform's operation log service interface (ServiceFactory hands out the stand-in's implementation).
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo logInfo);
}

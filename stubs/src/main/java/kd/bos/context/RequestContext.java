// Stand-in of the platform's request context: user, org and language of the stand-in session.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;
import kd.bos.standin.Session;

public class RequestContext {
    private static final String TRACE_ID = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        // A new object per call; the platform returns the current thread's context.
        return new RequestContext();
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public long getCurrUserId() {
        return Session.userId();
    }

    public String getUserId() {
        return String.valueOf(Session.userId());
    }

    public long getOrgId() {
        return Session.orgId();
    }

    public Lang getLang() {
        Lang l = Lang.from(Session.lang());
        return l == null ? Lang.zh_CN : l;
    }

    public String getTraceId() {
        return TRACE_ID;
    }
}

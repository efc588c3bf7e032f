// Stand-in of the platform's user helper: the session's user.
package kd.bos.servicehelper.user;

import kd.bos.standin.Session;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return Session.userId();
    }
}

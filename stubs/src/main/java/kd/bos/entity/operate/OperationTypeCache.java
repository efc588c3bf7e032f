// Stand-in of the platform's operation type registry: the form-only operation types (those that
// work on the page, not on stored data) are not entity operations.
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OperationTypeCache {
    private static final Set<String> FORM_ONLY = new HashSet<>(Arrays.asList("new", "close", "refresh", "copy",
            "modify", "view", "print", "previewprint", "exportlist", "importdata", "returndata", "newentry",
            "deleteentry", "insertentry", "copyentry", "moveentryup", "moveentrydown"));

    public static boolean isEntityOperation(String operationType) {
        return operationType != null && !FORM_ONLY.contains(operationType.toLowerCase());
    }
}

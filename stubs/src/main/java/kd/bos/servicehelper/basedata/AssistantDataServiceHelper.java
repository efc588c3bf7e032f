// Stand-in of the platform's assistant data helper: the rows of bos_assistantdata_detail of the
// group visible to the org, by the base data rule of BaseDataServiceHelper.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public final class AssistantDataServiceHelper {
    private AssistantDataServiceHelper() {
    }

    public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        return new QFilter("group", "=", groupId)
                .and(BaseDataServiceHelper.getBaseDataFilter("bos_assistantdata_detail", List.of(orgId), false));
    }
}

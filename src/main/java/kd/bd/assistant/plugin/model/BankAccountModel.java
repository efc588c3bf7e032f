package kd.bd.assistant.plugin.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 银行账户
 */
public class BankAccountModel {

    /**
     * 已增加转账视图组织字段、按业务查找组织过滤银行账户的出纳单据
     */
    public static final Set<String> CAS_FILTER_VIEW_ORG_BILL_ENTITY = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "cas_paybill", "cas_recbill", "cas_agentpaybill", "cas_transferapply")));
}

/*
 * Serializable bean holding one invoice cloud access config: org id, tax registration number, firm
 * name, client id, client list and client key, secret and encryption key. ErCacheUtils fills it
 * from a data object and round-trips it as JSON through the cache, so the getter and setter pairs
 * define the JSON property names. Renaming a property changes its JSON key, and entries cached
 * under the old name then parse without that value.
 */
package kd.bd.assistant.plugin.er.invoicecloud.cache.utils;

import java.io.Serializable;

/**
 * 发票云配置（按税号缓存）
 */
public class InvoiceCloudCfgBO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so it stays null when the JSON has no orgId.
     */
    private Long orgId;
    private String taxRegNum;
    private String firmName;
    private String clientId;
    /**
     * Kept as the single string read from the "clients" field.
     */
    private String clients;
    private String clientKey;
    private String clientSecret;
    private String encryptKey;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public String getFirmName() {
        return firmName;
    }

    public void setFirmName(String firmName) {
        this.firmName = firmName;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClients() {
        return clients;
    }

    public void setClients(String clients) {
        this.clients = clients;
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }
}

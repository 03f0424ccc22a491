/*
 * Holds SSL settings as plain values: two Boolean flags, three key or certificate strings and a
 * cipher name. Lombok's @Data still adds equals, hashCode and toString. It skips the getters and
 * setters written out below, because they already exist with the same signatures.
 */
package com.mellanix.baize.core.config4ui;

import lombok.Data;

@Data
public class SslConf {
    /**
     * The flags are boxed Booleans, so they can be null as well as true or false, and a caller
     * that unboxes them must handle null.
     */
    private Boolean useSsl;
    private Boolean requireSsl;
    private String clientKey;
    private String clientCert;
    private String caCert;
    private String specifiedCipher;

    public Boolean getUseSsl() {
        return useSsl;
    }

    public Boolean getRequireSsl() {
        return requireSsl;
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getClientCert() {
        return clientCert;
    }

    public String getCaCert() {
        return caCert;
    }

    public String getSpecifiedCipher() {
        return specifiedCipher;
    }

    public void setUseSsl(Boolean useSsl) {
        this.useSsl = useSsl;
    }

    public void setRequireSsl(Boolean requireSsl) {
        this.requireSsl = requireSsl;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public void setClientCert(String clientCert) {
        this.clientCert = clientCert;
    }

    public void setCaCert(String caCert) {
        this.caCert = caCert;
    }

    public void setSpecifiedCipher(String specifiedCipher) {
        this.specifiedCipher = specifiedCipher;
    }
}

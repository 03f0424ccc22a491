package com.mellanix.baize.core.config4ui;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * SSH tunnel settings. authMethod is "password" or "publicKey"; publicKey holds the path of the
 * private key file.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SshConf {
    private Boolean useSsh;
    private String host;
    private Integer port;
    private String userName;
    private String authMethod;
    private String password;
    private String publicKey;
    private String passphrase;
}

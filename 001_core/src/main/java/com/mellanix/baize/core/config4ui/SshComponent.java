package com.mellanix.baize.core.config4ui;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * SSH tunnel settings; its values are stored under the name "sshConf".
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class SshComponent extends Component {

    private static final long serialVersionUID = 6040318652730290474L;

    private SshConf value;

    public SshComponent() {
        super("sshConf", ComponentType.SSH);
    }
}

package com.mellanix.baize.core.config4ui;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * SSL settings; its values are stored under the name "sslConf".
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class SslComponent extends Component {

    private static final long serialVersionUID = -4512081262406585911L;

    private SslConf value;

    public SslComponent() {
        super("sslConf", ComponentType.SSL);
    }
}

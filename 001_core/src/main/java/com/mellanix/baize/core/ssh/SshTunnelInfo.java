/*
 * Holds a connected SSH session, the local port forwarded through it and the configuration it came
 * from, as built by SshTunnelFactory.
 */
package com.mellanix.baize.core.ssh;

import com.mellanix.baize.core.config4ui.SshConf;
import com.jcraft.jsch.Session;
import lombok.Data;

@Data
public class SshTunnelInfo {
    private Session sshSession;
    private int localPort;
    private SshConf sshConf;

    public SshTunnelInfo(SshConf sshConf, Session sshSession, int localPort) {
        this.sshConf = sshConf;
        this.sshSession = sshSession;
        this.localPort = localPort;
    }

    public Session getSshSession() {
        return sshSession;
    }

    public int getLocalPort() {
        return localPort;
    }

    public SshConf getSshConf() {
        return sshConf;
    }

}

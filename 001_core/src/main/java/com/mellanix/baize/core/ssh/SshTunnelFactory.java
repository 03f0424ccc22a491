/*
 * Opens an SSH session from an SshConf and sets up a local port forward to a remote host and port,
 * returning the session and the chosen local port in an SshTunnelInfo. The config is validated
 * first, so the auth method is either password or publicKey. A key identity is added to JSch
 * before the session is created, while a password is set on the session after it is created. The
 * session is connected before the forward is registered on it.
 */
package com.mellanix.baize.core.ssh;

import com.mellanix.baize.common.util.AssertUtils;
import com.mellanix.baize.core.config4ui.SshConf;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSH隧道工厂类
 * 用于创建SSH隧道连接
 */
public class SshTunnelFactory {

    private static final Logger log = LoggerFactory.getLogger(SshTunnelFactory.class);

    /**
     * 创建新的SSH隧道连接
     * 
     * @param sshConf SSH配置信息
     * @param remoteHost 远程主机
     * @param remotePort 远程端口
     * @return SSH隧道信息对象，包含SSH会话和本地转发端口
     * @throws Exception 创建隧道失败时抛出异常
     */
    public static SshTunnelInfo createNewTunnel(SshConf sshConf, String remoteHost, int remotePort) throws Exception {

        // Each call uses a fresh JSch instance, so identities added here apply only to this
        // tunnel's session.
        JSch jsch = new JSch();

        // 验证SSH配置
        validateSshConfig( sshConf);

        // 配置SSH连接
        if ("publicKey".equals(sshConf.getAuthMethod())){
            // 配置私钥认证
            if (sshConf.getPassphrase() != null && !sshConf.getPassphrase().isEmpty()) {
                // 私钥密码（公钥为私钥路径）
                jsch.addIdentity(sshConf.getPublicKey(), sshConf.getPassphrase());
            } else {
                // 无密码私钥
                jsch.addIdentity(sshConf.getPublicKey());
            }
        }


        // 创建SSH会话
        Session session = jsch.getSession(
                sshConf.getUserName(),
                sshConf.getHost(),
                sshConf.getPort() != null ? sshConf.getPort() : 22 // 默认SSH端口22
        );

        // Validation has already limited the method to these two values, so exactly one of this
        // branch and the publicKey branch runs.
        if ("password".equals(sshConf.getAuthMethod())){
            // 设置密码
            session.setPassword(sshConf.getPassword());
        }

        // 设置会话配置 - 禁用严格主机密钥检查
        java.util.Properties config = new java.util.Properties();
        config.put("StrictHostKeyChecking", "no");
        session.setConfig(config);

        // 设置超时时间
        session.setTimeout(30000); // 30秒超时

        // 连接SSH服务器
        session.connect();
        // 查找可用的本地端口进行端口转发
        int localPort = findAvailablePort();

        // 设置端口转发
        session.setPortForwardingL(localPort, remoteHost, remotePort);

        // 创建隧道信息对象
        SshTunnelInfo tunnelInfo = new SshTunnelInfo(sshConf, session, localPort);

        log.info("创建SSH隧道: localhost:{} -> {}:{}", localPort, remoteHost, remotePort);

        // The connected session stays open after return; closing it is left to whoever holds the
        // tunnel info.
        return tunnelInfo;
    }

    /**
     * Fails through AssertUtils before any network work. Port is not checked because
     * createNewTunnel falls back to 22 when it is null.
     */
    private static void validateSshConfig(SshConf sshConf) {

        AssertUtils.notNull(sshConf.getHost(), "host is null");
        AssertUtils.notNull(sshConf.getUserName(), "userName is null");
        AssertUtils.notNull(sshConf.getAuthMethod(), "authMethod is null");
        // The match is exact and case-sensitive, so a value such as "Password" is rejected.
        AssertUtils.isTrue("password".equals(sshConf.getAuthMethod()) || "publicKey".equals(sshConf.getAuthMethod()) , "authMethod is error");
        if ("password".equals(sshConf.getAuthMethod())){
            AssertUtils.notNull(sshConf.getPassword(), "password is null");
        }
        if ("publicKey".equals(sshConf.getAuthMethod())){
            AssertUtils.notNull(sshConf.getPublicKey(), "publicKey is null");
        }
    }

    /**
     * 查找可用的本地端口
     * 
     * @return 可用的本地端口号
     * @throws IOException 无法找到可用端口时抛出异常
     */
    private static int findAvailablePort() throws IOException {
        // Port 0 lets the OS pick a free port. The socket is closed on return so that JSch can
        // bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

/*
 * Runs a MySQL connection through an in-process SSH server and checks that the tunnel exists while
 * the connection is open and is gone afterwards. The server listens on a loopback port, accepts a
 * single username and password, and records each host:port it is asked to forward to. The test
 * drives Main with JSON commands: connect, run a query, close, then connect again with a bad
 * database password. It checks the query result, the forwarded target, and that no SSH sessions
 * remain at the end. Main and the server are always shut down in the finally block.
 */
package com.mellanix.baize.app;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A MySQL/MariaDB connection through an in-process SSH server, driven through Main.
 */
class SshTunnelTest {

    @Test
    void mysqlConnectionGoesThroughTheTunnelAndCloseOrAFailedLoginEndsIt() throws Exception {
        String dbHost = LibraryJobsTest.setting("MYSQL_HOST", "127.0.0.1");
        int dbPort = Integer.parseInt(LibraryJobsTest.setting("MYSQL_PORT", "3306"));
        // The forwarding filter fills this list on SSH server threads while the test thread reads
        // it, so it needs a thread-safe list.
        List<String> forwarded = new CopyOnWriteArrayList<>();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port, which is read back with getPort() when the SSH
        // config is built.
        sshd.setPort(0);
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider();
        hostKey.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        sshd.setKeyPairProvider(hostKey);
        // Only tunnel/secret authenticates, which matches the credentials in the SSH config below.
        sshd.setPasswordAuthenticator((user, password, session) -> "tunnel".equals(user) && "secret".equals(password));
        sshd.setForwardingFilter(new AcceptAllForwardingFilter() {
            @Override
            public boolean canConnect(Type type, SshdSocketAddress address, Session session) {
                // Each forwarding target is recorded as host:port so the test can check that the
                // database address went through the tunnel.
                forwarded.add(address.getHostName() + ":" + address.getPort());
                return true;
            }
        });
        sshd.start();
        Main main = new Main("../plugins");
        try {
            JSONObject ssh = new JSONObject();
            ssh.put("useSsh", true);
            ssh.put("host", "127.0.0.1");
            ssh.put("port", sshd.getPort());
            ssh.put("userName", "tunnel");
            ssh.put("authMethod", "password");
            ssh.put("password", "secret");
            JSONObject conf = new JSONObject();
            conf.put("host", dbHost);
            conf.put("port", dbPort);
            conf.put("user", LibraryJobsTest.setting("MYSQL_USER", "root"));
            conf.put("password", LibraryJobsTest.setting("MYSQL_PASSWORD", ""));
            conf.put("sshConf", ssh);
            MainTest.ok(main, "{op:'connect',type:'Mysql',datasourceId:1,name:'tunnel',conf:" + conf + "}");

            JSONArray results = (JSONArray) MainTest.ok(main, "{op:'execute',datasourceId:1,sql:'SELECT 41 + 1'}");
            // 41 + 1 is 42, read from the first result set, first row, first column.
            assertEquals(42, results.getJSONObject(0).getJSONArray("data").getJSONArray(0).getIntValue(0));
            assertTrue(forwarded.contains(dbHost + ":" + dbPort), forwarded.toString());
            assertTrue(sshd.getActiveSessions().size() > 0);

            MainTest.ok(main, "{op:'close',datasourceId:1}");
            // Only the database password changes, so the SSH login still succeeds and the MySQL
            // login fails; the tunnel must then be torn down.
            conf.put("password", "wrong");
            // This uses handle rather than MainTest.ok because this connect is expected to fail.
            main.handle("{op:'connect',type:'Mysql',datasourceId:2,name:'wrong',conf:" + conf + "}");
            // Session teardown is asynchronous, so this polls up to 100 × 50 ms, about 5 seconds,
            // before asserting.
            for (int i = 0; i < 100 && !sshd.getActiveSessions().isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertEquals(0, sshd.getActiveSessions().size());
        } finally {
            main.close();
            sshd.stop(true);
        }
    }
}

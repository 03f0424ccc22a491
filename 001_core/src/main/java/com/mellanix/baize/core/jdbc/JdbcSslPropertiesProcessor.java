package com.mellanix.baize.core.jdbc;

import com.mellanix.baize.common.util.StringUtils;
import com.mellanix.baize.core.config4ui.SslConf;

import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC SSL 连接属性处理工具类
 * 用于将 SslConf 中的参数转换为各数据库的JDBC连接属性
 */
public class JdbcSslPropertiesProcessor {
    private static final Logger log = LoggerFactory.getLogger(JdbcSslPropertiesProcessor.class);

    /**
     * 规范化文件路径
     * 将路径转换为规范化的绝对路径格式
     * 
     * @param filePath 文件路径（可以是绝对路径或相对路径）
     * @return 规范化后的绝对路径，规范化失败时返回原路径
     */
    private static String normalizePath(String filePath) {
        // Blank input, including null, is returned unchanged so callers can pass optional config
        // values straight through.
        if (StringUtils.isBlank(filePath)) {
            return filePath;
        }
        
        // A relative path is resolved against the process working directory before "." and ".."
        // segments are collapsed. Paths.get can reject malformed input, and in that case the raw
        // string is used as is.
        try {
            // 使用 Path 来规范化路径，转换为绝对路径并处理路径分隔符
            return Paths.get(filePath).toAbsolutePath().normalize().toString();
        } catch (Exception e) {
            log.warn("Failed to normalize path: {}, using original path", filePath, e);
            return filePath;
        }
    }

    /**
     * 规范化文件路径为 MySQL JDBC URL 格式
     * MySQL 驱动期望的路径格式：
     * - Linux/Unix: file:///path/to/file.pem (三个斜杠)
     * - Windows: file:///C:/path/to/file.pem (三个斜杠，需要 C: 格式)
     * 
     * @param filePath 文件路径（可以是绝对路径或相对路径）
     * @return 规范化为 MySQL JDBC URL 格式的路径
     */
    private static String normalizePathForMysqlUrl(String filePath) {
        if (StringUtils.isBlank(filePath)) {
            return filePath;
        }
        
        String normalizedPath = normalizePath(filePath);
        
        // 检查是否是 Windows 路径（包含驱动器号，如 C:）
        if (normalizedPath.matches("^[A-Za-z]:.*")) {
            // Windows 路径：file:/// + 驱动器号:/路径
            return "file:///" + normalizedPath.replace("\\", "/");
        } else {
            // Linux/Unix 路径：file:// + 路径（路径已经以 / 开头）
            return "file://" + normalizedPath.replace("\\", "/");
        }
    }

    /**
     * 处理 MySQL SSL 配置
     * MySQL JDBC 驱动支持的参数：
     * - useSSL: 是否使用SSL连接
     * - requireSSL: 是否要求SSL连接
     * - clientCertificateKeyStoreUrl: 客户端证书文件路径
     * - clientCertificateKeyStorePassword: 客户端证书密码
     * - trustCertificateKeyStoreUrl: CA证书文件路径
     * - trustCertificateKeyStorePassword: CA证书密码
     * - enabledSSLCipherSuites: 加密套件
     * - paranoid: 是否执行额外的安全检查（同时开启VerifyCA时会执行更多主机名验证）
     * - verifyServerCertificate: 是否验证服务端证书（设置为false可用于跳过CA验证）
     * - allowPublicKeyRetrieval: 允许客户端在SSL模式下回退到公钥检索（caching_sha2_password不支持SSL时需要）
     */
    public static void processMysqlSsl(SslConf sslConf, Properties properties) {
        // A null useSsl counts as disabled, because only Boolean.TRUE passes this check.
        if (sslConf == null || !Boolean.TRUE.equals(sslConf.getUseSsl())) {
            // 未启用SSL时，明确设置不使用SSL
            // 如果用户的 URL 中已经设置了 useSSL，这里设置 false 会覆盖它
            properties.setProperty("useSSL", "false");
            return;
        }

        // 启用SSL
        properties.setProperty("useSSL", "true");

        // 如果要求SSL连接
        if (Boolean.TRUE.equals(sslConf.getRequireSsl())) {
            // Requiring SSL also turns on server certificate verification. Without it, the
            // certificate is verified only when a CA certificate is given, so the configured
            // trust store is used. A null requireSsl takes the off branch.
            properties.setProperty("requireSSL", "true");

            properties.setProperty("verifyServerCertificate", "true");
        } else {
            properties.setProperty("requireSSL", "false");

            properties.setProperty("verifyServerCertificate", String.valueOf(StringUtils.isNotBlank(sslConf.getCaCert())));
        }

        // 客户端证书（如果提供，使用keystore方式）
        if (StringUtils.isNotBlank(sslConf.getClientCert())) {
            // 规范化路径为 MySQL JDBC URL 格式
            String certUrl = normalizePathForMysqlUrl(sslConf.getClientCert());
            // MySQL expects these store locations as file URLs, not plain paths. PostgreSQL,
            // Oracle, SQL Server, DB2 and DM take plain paths instead.
            properties.setProperty("clientCertificateKeyStoreUrl", certUrl);
        }

        // 客户端密钥（如果提供，使用keystore方式，会覆盖客户端证书的设置）
        if (StringUtils.isNotBlank(sslConf.getClientKey())) {
            // 规范化路径为 MySQL JDBC URL 格式
            String keyUrl = normalizePathForMysqlUrl(sslConf.getClientKey());
            properties.setProperty("clientCertificateKeyStoreUrl", keyUrl);
        }

        // CA证书（如果提供，使用truststore方式进行CA验证）
        if (StringUtils.isNotBlank(sslConf.getCaCert())) {
            // 规范化路径为 MySQL JDBC URL 格式
            String caUrl = normalizePathForMysqlUrl(sslConf.getCaCert());
            properties.setProperty("trustCertificateKeyStoreUrl", caUrl);
        }

        // 指定的加密套件
        if (StringUtils.isNotBlank(sslConf.getSpecifiedCipher())) {
            properties.setProperty("enabledSSLCipherSuites", sslConf.getSpecifiedCipher());
        }

        log.debug("MySQL SSL properties configured: useSSL={}, requireSSL={}", 
            properties.getProperty("useSSL"), properties.getProperty("requireSSL"));
    }

    /**
     * 处理 PostgreSQL SSL 配置
     * PostgreSQL JDBC 驱动支持的参数：
     * - ssl: 是否使用SSL连接
     * - sslmode: SSL模式（disable, allow, prefer, require, verify-ca, verify-full）
     * - sslcert: 客户端证书文件路径
     * - sslkey: 客户端密钥文件路径
     * - sslrootcert: CA证书文件路径
     */
    public static void processPostgresqlSsl(SslConf sslConf, Properties properties) {
        // The disabled case writes ssl=false explicitly rather than leaving the key unset.
        if (sslConf == null || !Boolean.TRUE.equals(sslConf.getUseSsl())) {
            properties.setProperty("ssl", "false");
            return;
        }

        // 启用SSL
        properties.setProperty("ssl", "true");

        // SSL模式：提供CA证书则使用verify-ca，否则如果要求SSL则使用require，否则使用prefer
        if (StringUtils.isNotBlank(sslConf.getCaCert())) {
            // require and prefer skip certificate checks, so a given CA certificate needs verify-ca.
            properties.setProperty("sslmode", "verify-ca");
        } else if (Boolean.TRUE.equals(sslConf.getRequireSsl())) {
            // A null or false requireSsl falls back to "prefer".
            properties.setProperty("sslmode", "require");
        } else {
            properties.setProperty("sslmode", "prefer");
        }

        // 客户端证书
        if (StringUtils.isNotBlank(sslConf.getClientCert())) {
            // The PostgreSQL driver takes plain filesystem paths here, so normalizePath is used
            // without the file URL prefix.
            String certPath = normalizePath(sslConf.getClientCert());
            properties.setProperty("sslcert", certPath);
        }

        // 客户端密钥
        if (StringUtils.isNotBlank(sslConf.getClientKey())) {
            String keyPath = normalizePath(sslConf.getClientKey());
            properties.setProperty("sslkey", keyPath);
        }

        // CA证书
        if (StringUtils.isNotBlank(sslConf.getCaCert())) {
            String caPath = normalizePath(sslConf.getCaCert());
            properties.setProperty("sslrootcert", caPath);
        }

        log.debug("PostgreSQL SSL properties configured: ssl={}, sslmode={}", 
            properties.getProperty("ssl"), properties.getProperty("sslmode"));
    }

    /**
     * 处理 Oracle SSL 配置
     * Oracle JDBC 驱动支持的参数：
     * - oracle.net.ssl_client_authentication: 是否进行客户端认证
     * - oracle.net.ssl_server_dn_match: 是否匹配服务端证书DN
     * - javax.net.ssl.trustStore: CA证书路径
     * - javax.net.ssl.keyStore: 客户端证书路径
     */
    public static void processOracleSsl(SslConf sslConf, Properties properties) {
        // Unlike MySQL, PostgreSQL and SQL Server, nothing is written when SSL is off. Any SSL
        // keys the caller already put in the properties stay as they were.
        if (sslConf == null || !Boolean.TRUE.equals(sslConf.getUseSsl())) {
            // 未启用SSL时不设置任何属性
            return;
        }

        // 客户端认证
        properties.setProperty("oracle.net.ssl_client_authentication", "false");

        // 服务端DN匹配：要求SSL连接时开启
        if (Boolean.TRUE.equals(sslConf.getRequireSsl())) {
            // DN matching follows requireSsl, so not requiring SSL also skips checking the server
            // certificate's DN.
            properties.setProperty("oracle.net.ssl_server_dn_match", "true");
        } else {
            properties.setProperty("oracle.net.ssl_server_dn_match", "false");
        }

        // CA证书（作为trustStore）
        if (StringUtils.isNotBlank(sslConf.getCaCert())) {
            String trustStorePath = normalizePath(sslConf.getCaCert());
            properties.setProperty("javax.net.ssl.trustStore", trustStorePath);
        }

        // 客户端证书（作为keyStore）
        if (StringUtils.isNotBlank(sslConf.getClientCert())) {
            String keyStorePath = normalizePath(sslConf.getClientCert());
            properties.setProperty("javax.net.ssl.keyStore", keyStorePath);
        }

        log.debug("Oracle SSL properties configured");
    }

    /**
     * 处理 SQL Server SSL 配置
     * SQL Server JDBC 驱动支持的参数：
     * - encrypt: 是否加密连接
     * - trustServerCertificate: 是否信任服务端证书（跳过验证）
     * - trustStore: CA证书文件路径
     * - trustStorePassword: CA证书密码
     * - keyStoreAuthentication: KeyStore认证方式
     * - keyStore: 客户端证书文件路径
     * - keyStorePassword: 客户端证书密码
     */
    public static void processSqlServerSsl(SslConf sslConf, Properties properties) {
        // Encryption is switched off explicitly when SSL is disabled or sslConf is null.
        if (sslConf == null || !Boolean.TRUE.equals(sslConf.getUseSsl())) {
            // 明确关闭加密
            properties.setProperty("encrypt", "false");
            return;
        }

        // 启用加密
        properties.setProperty("encrypt", "true");

        // 如果要求SSL连接，不信任服务端证书（进行验证）
        if (Boolean.TRUE.equals(sslConf.getRequireSsl())) {
            // Requiring SSL or giving a CA certificate keeps server certificate validation on;
            // otherwise any server certificate is accepted.
            properties.setProperty("trustServerCertificate", "false");
        } else {
            // 如果不要求验证且未提供CA证书，信任服务端证书（跳过验证）
            properties.setProperty("trustServerCertificate", String.valueOf(StringUtils.isBlank(sslConf.getCaCert())));
        }

        // CA证书（作为trustStore）
        if (StringUtils.isNotBlank(sslConf.getCaCert())) {
            String trustStorePath = normalizePath(sslConf.getCaCert());
            properties.setProperty("trustStore", trustStorePath);
        }

        // 客户端证书（作为keyStore）
        if (StringUtils.isNotBlank(sslConf.getClientCert())) {
            // The authentication mode is written only together with a keyStore path. Without a
            // client certificate, neither key is set.
            properties.setProperty("keyStoreAuthentication", "JavaKeyStorePassword");
            String keyStorePath = normalizePath(sslConf.getClientCert());
            properties.setProperty("keyStore", keyStorePath);

        }

        log.debug("SQL Server SSL properties configured: encrypt={}, trustServerCertificate={}", 
            properties.getProperty("encrypt"), properties.getProperty("trustServerCertificate"));
    }

    /**
     * 处理 DB2 SSL 配置
     * DB2 JDBC 驱动支持的参数：
     * - sslConnection: 是否使用SSL连接
     * - sslTrustStoreLocation: CA证书路径
     * - sslTrustStorePassword: CA证书密码
     * - sslKeyStoreLocation: 客户端证书路径
     * - sslKeyStorePassword: 客户端证书密码
     */
    public static void processDb2Ssl(SslConf sslConf, Properties properties) {
        // When SSL is disabled, no key is written, so sslConnection stays absent rather than
        // false.
        if (sslConf == null || !Boolean.TRUE.equals(sslConf.getUseSsl())) {
            return;
        }

        // 启用SSL
        properties.setProperty("sslConnection", "true");

        // CA证书
        if (StringUtils.isNotBlank(sslConf.getCaCert())) {
            String trustStorePath = normalizePath(sslConf.getCaCert());
            properties.setProperty("sslTrustStoreLocation", trustStorePath);
        }

        // 客户端证书
        if (StringUtils.isNotBlank(sslConf.getClientCert())) {
            String keyStorePath = normalizePath(sslConf.getClientCert());
            properties.setProperty("sslKeyStoreLocation", keyStorePath);
        }

        log.debug("DB2 SSL properties configured: sslConnection=true");
    }

    /**
     * 处理达梦数据库（DM）SSL配置
     * 设置的参数：
     * - ssl: 是否使用SSL连接
     * - sslmode: SSL模式
     * - javax.net.ssl.trustStore: CA证书路径
     * - javax.net.ssl.keyStore: 客户端证书路径
     * - javax.net.ssl.cipherSuites: 加密套件
     * - javax.net.ssl.protocol: TLS 协议
     */
    public static void processDamengSsl(SslConf sslConf, Properties properties) {
        // Everything is written only inside this branch, and the disabled case leaves the
        // properties untouched.
        if (sslConf != null && Boolean.TRUE.equals(sslConf.getUseSsl())) {
            // 启用SSL
            properties.setProperty("ssl", "true");

            // SSL模式：如果要求SSL则使用require，否则使用prefer
            if (Boolean.TRUE.equals(sslConf.getRequireSsl())) {
                properties.setProperty("sslmode", "require");
            } else {
                properties.setProperty("sslmode", "prefer");
            }

            // CA证书（作为trustStore）
            if (StringUtils.isNotBlank(sslConf.getCaCert())) {
                String trustStorePath = normalizePath(sslConf.getCaCert());
                properties.setProperty("javax.net.ssl.trustStore", trustStorePath);
            }

            // 客户端证书（作为keyStore）
            if (StringUtils.isNotBlank(sslConf.getClientCert())) {
                String keyStorePath = normalizePath(sslConf.getClientCert());
                properties.setProperty("javax.net.ssl.keyStore", keyStorePath);
            }

            // 指定的加密套件
            if (StringUtils.isNotBlank(sslConf.getSpecifiedCipher())) {
                properties.setProperty("javax.net.ssl.cipherSuites", sslConf.getSpecifiedCipher());
            }

            // 固定使用 TLSv1.2 协议
            properties.setProperty("javax.net.ssl.protocol", "TLSv1.2");

            log.debug("DM(达梦) SSL properties configured: ssl={}, sslmode={}", 
                properties.getProperty("ssl"), properties.getProperty("sslmode"));
        }
    }

    /**
     * 根据数据库类型选择对应的SSL处理方法
     * 
     * @param dbType 数据库类型（MySQL, PostgreSQL, Oracle等）
     * @param sslConf SSL配置
     * @param properties JDBC连接属性
     */
    public static void processSsl(String dbType, SslConf sslConf, Properties properties) {
        // A blank type leaves the properties unchanged; it only logs a warning.
        if (StringUtils.isBlank(dbType)) {
            log.warn("Database type is blank, skipping SSL configuration");
            return;
        }

        // Matching is case-insensitive, so "MySQL" and "MYSQL" both reach the MySQL branch. The
        // message for an unknown type keeps the original spelling.
        String lowerDbType = dbType.toLowerCase();
        switch (lowerDbType) {
            case "mysql":
            case "mariadb":
                // MariaDB 和 MySQL 使用相同的配置
                processMysqlSsl(sslConf, properties);
                break;
            case "postgresql":
            case "postgres":
                processPostgresqlSsl(sslConf, properties);
                break;
            case "oracle":
                processOracleSsl(sslConf, properties);
                break;
            case "sqlserver":
            case "mssql":
                processSqlServerSsl(sslConf, properties);
                break;
            case "db2":
                processDb2Ssl(sslConf, properties);
                break;
            case "dameng":
            case "dm":
                processDamengSsl(sslConf, properties);
                break;
            // Unsupported types fall through with only a warning, and no SSL keys are written.
            default:
                log.warn("Unsupported database type for SSL configuration: {}", dbType);
                break;
        }
    }
}

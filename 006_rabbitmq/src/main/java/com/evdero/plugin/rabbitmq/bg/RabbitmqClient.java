/*
 * Opens AMQP connections to a RabbitMQ broker from a DbCfg plus an options map and keeps them in a
 * per-session table. connect only builds and returns a connection from the host, credentials,
 * virtual host, port, timeouts and optional TLS. It does not store the connection, so
 * getConnection and disconnect see it only after registerSession has been called with the same
 * session id. The table is a ConcurrentHashMap, so lookups and removals from different threads
 * need no outside locking.
 */
package com.evdero.plugin.rabbitmq.bg;

import com.evdero.common.dto.DbCfg;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class RabbitmqClient {

    /**
     * Maps session id to connection. It is filled only by registerSession and emptied one id at a
     * time by disconnect.
     */
    private final Map<String, Connection> connectionMap = new ConcurrentHashMap<>();

    public Connection connect(DbCfg dbCfg, String vhost, Map<String, Object> connectionOpts) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(dbCfg.getDbHost());

        // The port is 5672 unless amqp.port is set, and with amqp.ssl true, amqp.ssl.port
        // overrides both. For example, amqp.port=5672, amqp.ssl=true and amqp.ssl.port=5671 give
        // 5671, while amqp.ssl=true without amqp.ssl.port keeps 5672. Values must be Number or
        // Boolean objects; a string such as "5671" fails the instanceof check and is ignored.
        int port = 5672;
        boolean useSsl = false;
        if (connectionOpts != null) {
            if (connectionOpts.get("amqp.port") instanceof Number n) {
                port = n.intValue();
            }
            if (connectionOpts.get("amqp.ssl") instanceof Boolean b) {
                useSsl = b;
                if (useSsl && connectionOpts.get("amqp.ssl.port") instanceof Number n) {
                    port = n.intValue();
                }
            }
            // Each tuning option is applied only when it is present as a Number; otherwise the
            // ConnectionFactory default stays.
            if (connectionOpts.get("connection.timeout") instanceof Number n) {
                factory.setConnectionTimeout(n.intValue());
            }
            if (connectionOpts.get("requested.channel.max") instanceof Number n) {
                factory.setRequestedChannelMax(n.intValue());
            }
            if (connectionOpts.get("requested.heartbeat") instanceof Number n) {
                factory.setRequestedHeartbeat(n.intValue());
            }
        }

        if (useSsl) {
            String protocol = "TLSv1.2";
            String truststoreLocation = null;
            String truststorePassword = null;
            String keystoreLocation = null;
            String keystorePassword = null;
            String keyPassword = null;

            if (connectionOpts != null) {
                if (connectionOpts.get("ssl.protocol") instanceof String s) {
                    protocol = s;
                }
                if (connectionOpts.get("ssl.truststore.location") instanceof String s) {
                    truststoreLocation = s;
                }
                if (connectionOpts.get("ssl.truststore.password") instanceof String s) {
                    truststorePassword = s;
                }
                if (connectionOpts.get("ssl.keystore.location") instanceof String s) {
                    keystoreLocation = s;
                }
                if (connectionOpts.get("ssl.keystore.password") instanceof String s) {
                    keystorePassword = s;
                }
                if (connectionOpts.get("ssl.key.password") instanceof String s) {
                    keyPassword = s;
                }
            }

            // A blank path counts as no store, so an empty settings field leads to the
            // default-context branch below.
            boolean hasTruststore = truststoreLocation != null && !truststoreLocation.isBlank();
            boolean hasKeystore = keystoreLocation != null && !keystoreLocation.isBlank();

            if (!hasTruststore && !hasKeystore) {
                // No stores configured — verify the server against the JVM's default trust store
                SSLContext defaultContext = SSLContext.getInstance(protocol);
                defaultContext.init(null, null, null);
                factory.useSslProtocol(defaultContext);
            } else {
                SSLContext sslContext = SSLContext.getInstance(protocol);

                KeyManager[] keyManagers = null;
                TrustManager[] trustManagers = null;

                if (hasKeystore) {
                    // Both stores are read through the JKS type from local file paths. A missing
                    // file or a wrong store password throws out of connect.
                    KeyStore keyStore = KeyStore.getInstance("JKS");
                    try (InputStream in = new FileInputStream(keystoreLocation)) {
                        keyStore.load(in, keystorePassword != null ? keystorePassword.toCharArray() : null);
                    }
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    // The key password falls back to the keystore password, so a store with one
                    // shared password needs only ssl.keystore.password.
                    kmf.init(keyStore, keyPassword != null ? keyPassword.toCharArray()
                            : (keystorePassword != null ? keystorePassword.toCharArray() : null));
                    keyManagers = kmf.getKeyManagers();
                }

                if (hasTruststore) {
                    KeyStore trustStore = KeyStore.getInstance("JKS");
                    try (InputStream in = new FileInputStream(truststoreLocation)) {
                        trustStore.load(in, truststorePassword != null ? truststorePassword.toCharArray() : null);
                    }
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(trustStore);
                    trustManagers = tmf.getTrustManagers();
                }

                // A null array for either side makes SSLContext use the platform default for that
                // side, so a keystore alone still checks the server against the default trust
                // store.
                sslContext.init(keyManagers, trustManagers, null);
                factory.useSslProtocol(sslContext);
            }
            // Hostname verification applies in every TLS case, the default-context branch
            // included, so the configured host must match the server certificate.
            factory.enableHostnameVerification();
        }
        factory.setPort(port);

        // A blank user or password is not passed, so the client library's default credentials stay
        // in place.
        if (dbCfg.getDbUser() != null && !dbCfg.getDbUser().isBlank()) {
            factory.setUsername(dbCfg.getDbUser());
        }
        if (dbCfg.getDbPwd() != null && !dbCfg.getDbPwd().isBlank()) {
            factory.setPassword(dbCfg.getDbPwd());
        }

        factory.setVirtualHost(vhost);

        return factory.newConnection();
    }

    public void disconnect(String sessionId) {
        // The entry is removed before closing, so the id is gone even if close fails. An unknown
        // id or an already closed connection does nothing, and close errors are swallowed.
        Connection conn = connectionMap.remove(sessionId);
        if (conn != null && conn.isOpen()) {
            try {
                conn.close();
            } catch (Exception ignored) {
            }
        }
    }

    public Connection getConnection(String sessionId) {
        return connectionMap.get(sessionId);
    }

    public void registerSession(String sessionId, Connection connection) {
        connectionMap.put(sessionId, connection);
    }
}

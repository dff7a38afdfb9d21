/*
 * Builds RabbitMQ management HTTP API clients from a DbCfg and tracks, per session id, the client
 * and the chosen virtual host. connect returns the client without storing it; registerSession
 * stores it, and removeSession drops both the client and the vhost entry.
 */
package com.evdero.plugin.rabbitmq.bg;

import com.evdero.common.dto.DbCfg;
import com.rabbitmq.http.client.Client;
import com.rabbitmq.http.client.ClientParameters;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RabbitmqHttpClient {

    private final Map<String, Client> clientMap = new ConcurrentHashMap<>();
    private final Map<String, String> vhostMap = new ConcurrentHashMap<>();

    public Client connect(DbCfg dbCfg) throws MalformedURLException, URISyntaxException {
        String host = dbCfg.getDbHost();
        String user = dbCfg.getDbUser();
        String password = dbCfg.getDbPwd();

        boolean useHttps = false;
        Map<String, Map<String, Object>> dbOpt = dbCfg.getDbOpt();
        if (dbOpt != null) {
            Map<String, Object> clientOpts = dbOpt.get("Client");
            if (clientOpts != null && clientOpts.get("http.api.ssl") instanceof Boolean b) {
                useHttps = b;
            }
        }

        String scheme = useHttps ? "https" : "http";
        String url = scheme + "://" + host + ":" + dbCfg.getDbPort() + "/api/";
        // Blank or missing credentials become guest/guest.
        ClientParameters params = new ClientParameters()
                .url(new URI(url).toURL())
                .username(user != null && !user.isBlank() ? user : "guest")
                .password(password != null && !password.isBlank() ? password : "guest");

        return new Client(params);
    }

    public void registerSession(String sessionId, Client client) {
        clientMap.put(sessionId, client);
    }

    public Client getClient(String sessionId) {
        return clientMap.get(sessionId);
    }

    public void removeSession(String sessionId) {
        clientMap.remove(sessionId);
        vhostMap.remove(sessionId);
    }

    public void setVhost(String sessionId, String vhost) {
        vhostMap.put(sessionId, vhost);
    }

    public String getVhost(String sessionId) {
        // A session with no stored vhost reports the default "/".
        return vhostMap.getOrDefault(sessionId, "/");
    }
}

/*
 * Turns a Trino JDBC URL into the application's connection config. supports() checks only the
 * prefix. parseJdbcUrl() calls the private parse(), which lets java.net.URI split the URL into
 * host, port, catalog path and query. It then takes user and password out of the query properties
 * and passes the rest, with the XML config resource, to JdbcParserUtil.buildDbOpt. Finally it
 * builds a DbCfg that uses the catalog as its SID.
 */
package com.evdero.plugin.trino;

import com.evdero.common.dto.DbCfg;
import com.evdero.web.base.JdbcParserUtil;
import com.evdero.web.base.JdbcUrlParser;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TrinoJdbcParser implements JdbcUrlParser {

    public static final String JDBC_TRINO_PREFIX = "jdbc:trino://";
    public static final int DEFAULT_PORT = 8080;

    private static final Set<String> EXCLUDED_PROPERTIES = Set.of("user", "password");

    private final String dbTypeCode;
    private final String configPath;

    public TrinoJdbcParser(String dbTypeCode, String configPath) {
        this.dbTypeCode = dbTypeCode;
        this.configPath = configPath;
    }

    @Override
    public boolean supports(String jdbcUrl) {
        return jdbcUrl != null && jdbcUrl.startsWith(JDBC_TRINO_PREFIX);
    }

    @Override
    public DbCfg parseJdbcUrl(String jdbcUrl) {
        var parsed = parse(jdbcUrl);

        // Copied because parse() can return the immutable Map.of(), on which remove() would throw.
        Map<String, String> properties = new HashMap<>(parsed.properties());

        // Taken out of the map so they reach DbCfg as credentials instead of ending up in dbOpt.
        String dbUser = properties.remove("user");
        String dbPwd = properties.remove("password");

        Map<String, Map<String, Object>> dbOpt = JdbcParserUtil.buildDbOpt(properties, EXCLUDED_PROPERTIES, dbTypeCode,
                getClass().getResourceAsStream(configPath));

        String catalog = parsed.catalog();
        // A catalog "hive" becomes the SID "/hive"; with no catalog the SID is empty.
        String dbSid = (catalog != null && !catalog.isBlank()) ? "/" + catalog : "";

        return DbCfg.createDbCfg(dbTypeCode, null, parsed.host(), parsed.port(), dbSid, dbUser, dbPwd, "0", 0, dbOpt);
    }

    private ParsedJdbcUrl parse(String jdbcUrl) {
        if (jdbcUrl == null || !jdbcUrl.startsWith(JDBC_TRINO_PREFIX)) {
            return null;
        }

        String remainder = jdbcUrl.substring(JDBC_TRINO_PREFIX.length());
        // Give the remainder an http scheme so URI can split host, port, path and query
        String uriText = "http://" + remainder;
        URI uri = URI.create(uriText);
        int port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;

        String path = uri.getPath();
        String catalogPath = null;
        if (path != null && !path.isBlank() && !"/".equals(path)) {
            String trimmed = path.substring(1);
            catalogPath = trimmed.isBlank() ? null : trimmed;
        }

        Map<String, String> properties = uri.getQuery() != null && !uri.getQuery()
                .isBlank() ? JdbcParserUtil.parseProperties(uri.getQuery()) : Map.of();

        return new ParsedJdbcUrl(uri.getHost(), port, catalogPath, properties);
    }

    private record ParsedJdbcUrl(String host, int port, String catalog, Map<String, String> properties) {
    }
}

/*
 * Serves MySQL 5.5 database requests for a web layer: it opens and reopens JDBC sessions,
 * describes a table or view, lists columns and runs explain plans. connect builds a connection
 * from a DbCfg and stores it in the inherited sessionMap under a random id. Every later call
 * passes that id to getConnection, which reuses the stored connection or rebuilds it from the same
 * config once it is closed. getTableAndView reads information_schema through the DbUtil query
 * helpers and uses private per-topic query methods to assemble columns, constraints, indexes,
 * triggers and partitions into one DbTable, or falls back to a DbView. Failures are reported as
 * failed Result objects with localized or driver messages instead of being thrown.
 */
package com.evdero.plugin.mysql55.web;

import static com.evdero.common.response.ResultGenerator.genFailedResult;
import static com.evdero.common.response.ResultGenerator.genOkResult;
import static com.evdero.web.utils.DbUtil.queryForInt;
import static com.evdero.web.utils.DbUtil.queryForList;
import static com.evdero.web.utils.DbUtil.queryForObject;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.evdero.web.base.IndexComparator;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;
import com.evdero.web.controller.MySQLWorker;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Worker whose metadata queries use only information_schema tables and columns that MySQL 5.5
 * offers; session storage, the memo and the adapter are kept by the MySQLWorker superclass.
 */
@Slf4j
public class MySQL55Worker extends MySQLWorker {
    /**
     * All shared state, including the sessionMap used throughout this class, lives in the
     * superclass, which receives the memo unchanged.
     */
    public MySQL55Worker(Memo memo) {
        // The worker's DDL and types are MySQL 5.5's, as on the desktop side.
        super(memo, new MySQL55Adapter());
    }

    /**
     * Returns the open connection for a session id, or null when the id is unknown or a reconnect
     * fails, and callers turn that null into a failed Result. An open stored connection is
     * returned as it is, so the driver work below runs only when the stored connection is null or
     * already closed.
     */
    protected Connection getConnection(String sessionId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            sessionMap.remove(sessionId);
            return null;
        }
        Connection conn = session.getConnection();
        try {
            // A reconnect uses the same URL settings as connect, with auto-commit off, but unlike
            // connect it does not set the client name variable.
            if (conn == null || conn.isClosed()) {
                DbCfg dbCfg = session.getDbCfg();
                Properties props = new Properties();
                // Credentials are set before the options, so an option key named user or password
                // in dbOpt would replace them when the options are copied in below.
                props.setProperty("user", dbCfg.getDbUser());
                props.setProperty("password", dbCfg.getDbPwd());
                // Each option group is a map; every non-null, non-blank value is copied into the driver
                // properties, and later groups overwrite earlier keys with the same name.
                if (dbCfg.getDbOpt() != null) {
                    dbCfg.getDbOpt().values()
                            .forEach(
                                    (map) -> {
                                        map.forEach(
                                                (key, value) -> {
                                                    if (value != null && !value.toString().isBlank())
                                                        props.setProperty(key, value.toString());
                                                });
                                    });
                }
                // The reconnect URL is built from host, port and database name exactly as in
                // connect. SSL is turned off, and date and time values are converted using a fixed
                // UTC server time zone.
                String jdbcUrl =
                        "jdbc:mysql://"
                                + dbCfg.getDbHost()
                                + ":"
                                + dbCfg.getDbPort()
                                + "/"
                                + dbCfg.getDbSid()
                                + "?useSSL=false&useLegacyDatetimeCode=false&serverTimezone=UTC";
                // A refused login or an unreachable host raises SQLException here. The catch below
                // logs it and returns null, so the caller sees only a generic failure and not the
                // driver message.
                conn = DriverManager.getConnection(jdbcUrl, props);
                if (conn == null) return null;
                conn.setAutoCommit(false);
                // The new connection replaces the closed one inside the session, so later calls
                // for this id reuse it without another reconnect.
                session.setConnection(conn);
            }
            return conn;
        } catch (SQLException e) {
            // The reconnect failure is logged with its stack trace, because the null return
            // carries no detail back to the caller.
            log.error("Failed to reconnect to MySQL 5.5", e);
            return null;
        }
    }

    /**
     * 连接数据库
     *
     * @param dbCfg 配置信息
     * @return 连接Id
     */
    @Override
    public Result<String> connect(DbCfg dbCfg) {
        // Driver properties are built the same way getConnection builds them on reconnect:
        // credentials first, then every non-null, non-blank value from each dbOpt group, with
        // later groups winning when two groups share a key.
        Properties props = new Properties();
        props.setProperty("user", dbCfg.getDbUser());
        props.setProperty("password", dbCfg.getDbPwd());
        if (dbCfg.getDbOpt() != null) {
            dbCfg.getDbOpt()
                    .values()
                    .forEach(
                            (map) -> {
                                map.forEach(
                                        (key, value) -> {
                                            if (value == null || value.toString().isBlank())
                                                return;
                                            props.setProperty(key, value.toString());
                                        });
                            });
        }
        String jdbcUrl =
                "jdbc:mysql://"
                        + dbCfg.getDbHost()
                        + ":"
                        + dbCfg.getDbPort()
                        + "/"
                        + dbCfg.getDbSid()
                        + "?useSSL=false&useLegacyDatetimeCode=false&serverTimezone=UTC";
        String sessionId;
        try {
            // A failed login or unreachable host raises SQLException, which the catch below
            // reports with the driver's own message rather than a localized one.
            Connection conn = DriverManager.getConnection(jdbcUrl, props);
            if (conn == null) {
                return genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
            }
            // Auto-commit stays off for the session's lifetime, so changes made through this
            // connection remain inside a transaction until an explicit commit or rollback on it.
            conn.setAutoCommit(false);
            try (Statement stmt = conn.createStatement()) {
                // The fixed client name goes into the @client_name user variable, which exists
                // only on this physical connection; a reconnect through getConnection therefore
                // leaves it unset on the new connection.
                stmt.execute("set @client_name = '%s'".formatted("SQLife"));
            }
            // A random UUID with its four dashes removed leaves 32 hex characters, so the
            // 36-character UUID text becomes a 32-character session id.
            sessionId = UUID.randomUUID().toString().replace("-", "");
            // The session is registered only after the connection is set up, so any failure above
            // leaves sessionMap unchanged and no id is returned.
            sessionMap.put(sessionId, new Session(sessionId, conn, dbCfg));
        } catch (SQLException e) {
            log.error("Failed to connect to MySQL 5.5", e);
            return genFailedResult(e.getMessage());
        }
        return genOkResult(sessionId);
    }

    /**
     * 获取表或视图的详细信息
     *
     * @param sessionId 连接Id
     * @param schemaName 模式名
     * @param objectName 表名或视图名
     * @return 表或视图信息
     */
    public Result<? extends DbTableOrView> getTableAndView(
            String sessionId, String schemaName, String objectName) {
        // The session is looked up first to tell an unknown id (SessionInvalid) apart from a known
        // session whose reconnect failed (ConnectFailed).
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }
        // A null or blank schema falls back to the database name from the session's config, the
        // same name placed in the JDBC URL.
        if (schemaName == null || schemaName.isBlank()) {
            schemaName = session.getDbCfg().getDbSid();
        }
        // Columns are read before deciding whether the object is a table or a view, because both
        // kinds carry the same column list. No columns means neither kind exists, and the lookup
        // stops here with TableNotFound.
        List<DbColumn> allColumns = getColumns55(schemaName, objectName, conn);
        if (allColumns.isEmpty()) {
            return genFailedResult(ResourceBundleHolder.tr("TableNotFound").formatted(objectName));
        }
        String sql =
                """
                select
                    TABLE_NAME, TABLE_SCHEMA, TABLE_TYPE, ENGINE, VERSION,
                    ROW_FORMAT, TABLE_ROWS, AVG_ROW_LENGTH, DATA_LENGTH, MAX_DATA_LENGTH, INDEX_LENGTH,
                    DATA_FREE, AUTO_INCREMENT, CREATE_TIME, UPDATE_TIME, CHECK_TIME,
                    TABLE_COLLATION, CHECKSUM, CREATE_OPTIONS, TABLE_COMMENT
                from information_schema.TABLES
                where table_schema = ? and table_name = ?
                    and TABLE_TYPE in ('BASE TABLE', 'SYSTEM VIEW')
                """;
        // The TABLE_TYPE filter leaves out ordinary views, so a view name yields no row from this
        // query and is handled by the VIEWS query further down.
        List<DbTable> tables =
                queryForList(
                        conn,
                        sql,
                        schemaAndName(schemaName, objectName),
                        (rs) -> {
                            DbTable table = new DbTable();
                            try {
                                table.setName(rs.getString("TABLE_NAME"));
                                table.setSchemaName(rs.getString("TABLE_SCHEMA"));
                                // The object id hashes the schema with the requested name, so
                                // repeated lookups of the same table give the same id.
                                table.setObjectId(Objects.hash(table.getSchemaName(), objectName));
                                table.setTableType(rs.getString("TABLE_TYPE"));
                                table.setEngine(rs.getString("ENGINE"));
                                // getLong returns 0 for SQL NULL, so statistics the server leaves
                                // empty, such as AUTO_INCREMENT on a table without an
                                // auto-increment column, show as 0 rather than null.
                                table.setVersion(rs.getLong("VERSION"));
                                table.setRowFormat(rs.getString("ROW_FORMAT"));
                                table.setRowCount(rs.getLong("TABLE_ROWS"));
                                table.setAvgRowLength(rs.getLong("AVG_ROW_LENGTH"));
                                table.setDataLength(rs.getLong("DATA_LENGTH"));
                                table.setMaxDataLength(rs.getLong("MAX_DATA_LENGTH"));
                                table.setIndexLength(rs.getLong("INDEX_LENGTH"));
                                table.setDataFree(rs.getLong("DATA_FREE"));
                                table.setAutoIncrement(rs.getLong("AUTO_INCREMENT"));
                                table.setCreateTime(rs.getTimestamp("CREATE_TIME"));
                                table.setUpdateTime(rs.getTimestamp("UPDATE_TIME"));
                                table.setCheckTime(rs.getTimestamp("CHECK_TIME"));
                                table.setCollation(rs.getString("TABLE_COLLATION"));
                                table.setChecksum(rs.getLong("CHECKSUM"));
                                table.setCreateOptions(rs.getString("CREATE_OPTIONS"));
                                table.setComment(rs.getString("TABLE_COMMENT"));
                            } catch (SQLException e) {
                                log.error("Failed to get table", e);
                            }
                            return table;
                        });
        // Schema and name identify at most one row in information_schema.TABLES; only the first
        // row is used.
        DbTable dbTable = tables.isEmpty() ? null : tables.getFirst();
        if (dbTable != null) {
            dbTable.getColumns().addAll(allColumns);
            // Constraints are fetched before indexes because the loop below needs them to flag
            // which indexes belong to a constraint.
            List<DbTable.Constraint> constraints =
                    getConstraints55(schemaName, objectName, conn);
            dbTable.getConstraints().addAll(constraints);
            List<DbTable.Index> indexes =
                    getIndices55(schemaName, objectName, conn);
            for (DbTable.Index idx : indexes) {
                // An index is flagged when some constraint names the same schema and index name.
                // Only primary key and unique constraints get an index name in getConstraints55,
                // so the PRIMARY KEY constraint matches the index named PRIMARY and a unique
                // constraint matches its same-named index, while foreign key and check constraints
                // match nothing.
                if (constraints.stream()
                        .anyMatch(
                                con ->
                                        idx.getSchemaName()
                                                        .equals(con.getIndexSchema())
                                                && idx.getIndexName()
                                                        .equals(con.getIndexName()))) {
                    idx.setConstraint(true);
                }
            }
            dbTable.getIndices().addAll(indexes);
            sql =
                    """
                    select
                        TRIGGER_NAME, TRIGGER_SCHEMA, EVENT_OBJECT_TABLE, EVENT_MANIPULATION, ACTION_STATEMENT,
                        ACTION_TIMING, ACTION_ORIENTATION, ACTION_REFERENCE_OLD_TABLE, ACTION_REFERENCE_NEW_TABLE
                    from information_schema.TRIGGERS
                    where TRIGGER_SCHEMA = ? and EVENT_OBJECT_TABLE = ?
                    """;
            List<DbTrigger> triggers =
                    queryForList(
                            conn,
                            sql,
                            schemaAndName(schemaName, objectName),
                            (rs) -> {
                                DbTrigger dbTrigger = new DbTrigger();
                                try {
                                    dbTrigger.setName(rs.getString("TRIGGER_NAME"));
                                    dbTrigger.setSchemaName(rs.getString("TRIGGER_SCHEMA"));
                                    dbTrigger.setTableName(rs.getString("EVENT_OBJECT_TABLE"));
                                    // The trigger id hashes the schema and the trigger's own name,
                                    // so it stays the same across calls for the same trigger.
                                    dbTrigger.setObjectId(
                                            Objects.hash(
                                                    dbTrigger.getSchemaName(),
                                                    dbTrigger.getName()));
                                    // The trigger type holds its timing (BEFORE or AFTER), the
                                    // event holds the INSERT, UPDATE or DELETE it fires on, and
                                    // the trigger body from ACTION_STATEMENT is kept as the
                                    // description.
                                    dbTrigger.setType(rs.getString("ACTION_TIMING"));
                                    dbTrigger.setEvent(rs.getString("EVENT_MANIPULATION"));
                                    dbTrigger.setDescription(rs.getString("ACTION_STATEMENT"));
                                } catch (SQLException e) {
                                    log.error("Failed to get trigger", e);
                                }
                                return dbTrigger;
                            });
            dbTable.getTriggers().addAll(triggers);

            // getPartitions55 returns partitions sorted by position, so the first one here is the
            // lowest-positioned partition. It supplies the table-wide partition method and
            // expression, and its first subpartition supplies the subpartition method.
            List<DbTable.Partition> partitions =
                    getPartitions55(schemaName, objectName, conn);
            if (!partitions.isEmpty()) {
                DbTable.Partition firstPartition = partitions.getFirst();
                dbTable.setPartitionType(firstPartition.getType());
                dbTable.setPartitionColumns(firstPartition.getPartitionColumns());
                if (!firstPartition.getSubPartitions().isEmpty()) {
                    dbTable.setSubPartitionType(firstPartition.getSubPartitions().getFirst().getType());
                }
            }
            // An unpartitioned table gets an empty list, and its partition type and columns stay
            // unset.
            dbTable.getPartitions().addAll(partitions);
            return genOkResult(dbTable);
        }
        // This query is reached only when TABLES had no base table row for the name; views are
        // then looked up by the same schema and name.
        sql =
                """
                select
                    TABLE_NAME, TABLE_SCHEMA, VIEW_DEFINITION
                from information_schema.VIEWS
                where table_schema = ? and table_name = ?
                """;
        List<DbView> views =
                queryForList(
                        conn,
                        sql,
                        schemaAndName(schemaName, objectName),
                        (rs) -> {
                            DbView dbView = new DbView();
                            try {
                                dbView.setName(rs.getString("TABLE_NAME"));
                                dbView.setSchemaName(rs.getString("TABLE_SCHEMA"));
                                // As for tables, the view id hashes the schema with the requested
                                // name rather than the name read from the row.
                                dbView.setObjectId(Objects.hash(dbView.getSchemaName(), objectName));
                                dbView.setDefinition(rs.getString("VIEW_DEFINITION"));
                            } catch (SQLException e) {
                                log.error("Failed to get view", e);
                            }
                            return dbView;
                        });
        DbView view = views.isEmpty() ? null : views.getFirst();
        if (view != null) {
            // A view gets the column list read at the start but no indexes, constraints, triggers
            // or partitions.
            view.getColumns().addAll(allColumns);
            return genOkResult(view);
        }
        // Columns exist but neither TABLES nor VIEWS matched the name, so the object is reported
        // under TableOrViewNotFound.
        return genFailedResult(
                ResourceBundleHolder.tr("TableOrViewNotFound").formatted(objectName));
    }

    /**
     * 快速获取表字段的信息，适用于简单的字段解析并通过UI展示
     *
     * <p>仅用于显示字段的名称、类型、注释等信息
     *
     * @param sessionId 连接Id
     * @param schemaName 模式名
     * @param tableName 表名
     * @return 字段信息
     */
    @Override
    public Result<List<DbColumn>> getColumnsFast(
            String sessionId, String schemaName, String tableName) {
        // Unlike getTableAndView, there is no separate session check here, so an unknown id and a
        // failed reconnect both give ConnectFailed.
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(ResourceBundleHolder.tr("ConnectFailed"));
        }
        String sql =
                """
                select
                    column_name, data_type, ordinal_position, column_comment,
                    is_nullable, column_default,
                    character_maximum_length,
                    numeric_precision, numeric_scale
                from information_schema.columns
                where table_name = ?
                """;
        List<Object> params = new ArrayList<>();
        params.add(tableName);
        // schemaName must not be null because isBlank is called on it directly. A blank schema
        // drops the schema filter, so columns of every same-named table in any schema come back
        // together in one list.
        if (!schemaName.isBlank()) {
            sql += "\n  and table_schema = ?";
            params.add(schemaName);
        }
        // The leading spaces keep the appended clause separated from the schema condition when
        // that condition is present.
        sql += "    order by ordinal_position";

        List<DbColumn> columns =
                queryForList(
                        conn,
                        sql,
                        params,
                        (rs) -> {
                            DbColumn dbColumn = new DbColumn();
                            try {
                                // The 1-based ordinal position doubles as the column id, so ids
                                // follow table order: the third column gets id 3.
                                dbColumn.setObjectId(rs.getInt("ordinal_position"));
                                dbColumn.setName(rs.getString("column_name"));
                                String dataType = rs.getString("data_type");
                                dbColumn.setTypeName(dataType);
                                // The type name is rebuilt from information_schema parts rather
                                // than taken from column_type. Numeric types use precision and
                                // scale: precision 10 with scale 2 gives "decimal(10,2)", and
                                // precision 10 with scale 0 gives "int(10)". Character and binary
                                // types append the maximum length when it is positive, so 255
                                // gives "varchar(255)". Any other data type, such as datetime,
                                // keeps the bare name set above.
                                switch (dataType) {
                                    case "integer", "int", "bigint", "smallint", "tinyint", "mediumint", "decimal", "numeric":
                                        dbColumn.setLength(rs.getInt("numeric_precision"));
                                        dbColumn.setScale(rs.getInt("numeric_scale"));
                                        dbColumn.setTypeName(
                                                dataType
                                                        + "("
                                                        + (dbColumn.getLength() > 0
                                                                ? dbColumn.getLength()
                                                                : "")
                                                        + (dbColumn.getScale() > 0
                                                                ? "," + dbColumn.getScale()
                                                                : "")
                                                        + ")");
                                        break;
                                    case "char", "varchar", "binary", "varbinary", "text", "tinytext", "mediumtext", "longtext":
                                        // getLong is used because character_maximum_length of
                                        // longtext exceeds the int range.
                                        dbColumn.setLength(rs.getLong("character_maximum_length"));
                                        dbColumn.setTypeName(
                                                dataType
                                                        + (dbColumn.getLength() > 0
                                                                ? "(" + dbColumn.getLength() + ")"
                                                                : ""));
                                        break;
                                }
                                // The comment is read after the switch so that every column gets
                                // it, whatever its type.
                                dbColumn.setComment(rs.getString("column_comment"));
                            } catch (SQLException e) {
                                log.error("Failed to get column", e);
                            }
                            return dbColumn;
                        });
        return genOkResult(columns);
    }

    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        // A null connection is reported as SessionInvalid here, which covers both an unknown
        // session and a failed reconnect.
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        ExplainData explainData = new ExplainData();
        // EXPLAIN EXTENDED is the MySQL 5.5 form that adds the filtered column read below. The
        // statement text is appended unchanged, so it must be one statement that the server can
        // explain.
        String sql = "explain extended " + sqlWrapper.getSql();
        try (PreparedStatement stmt = conn.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()) {
            List<String> texts = new ArrayList<>();
            // The plain-text plan puts each plan row on its own line with its columns separated by
            // tabs, so two plan rows of ten columns give two lines of ten tab-separated values. A
            // NULL column appears as the text null, because StringBuilder.append writes a null
            // String that way.
            int colCount = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= colCount; i++) {
                    if (i > 1) {
                        row.append("\t");
                    }
                    row.append(rs.getString(i));
                }
                texts.add(row.toString());
                // Each plan row is also a node of the view's explain tree, all at the top level.
                ExplainData.MySQLDetail detail = new ExplainData.MySQLDetail();
                // Rows such as a union result have a NULL id. Checking getObject first keeps that
                // id null instead of the 0 that getLong would return.
                detail.setId(rs.getObject("id") == null ? null : rs.getLong("id"));
                detail.setTable(rs.getString("table"));
                detail.setType(rs.getString("type"));
                detail.setPossibleKeys(rs.getString("possible_keys"));
                detail.setKey(rs.getString("key"));
                detail.setKeyLen(rs.getString("key_len"));
                detail.setRef(rs.getString("ref"));
                // rows and filtered read as 0 when the column is NULL, since getLong and getDouble
                // return 0 for SQL NULL.
                detail.setRows(rs.getLong("rows"));
                detail.setFiltered(rs.getDouble("filtered"));
                detail.setExtra(rs.getString("Extra"));
                explainData.getMysqlDetails().add(detail);
            }
            explainData.setPlainText(String.join("\n", texts));
        } catch (SQLException e) {
            log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage());
            // A database error returns the partly filled explainData with the SQL state and vendor
            // error code, so the caller can show them next to the driver message.
            explainData.setSqlState(e.getSQLState());
            explainData.setErrorCode(e.getErrorCode());
            return genFailedResult(e.getMessage(), explainData);
        } catch (Exception e) {
            // Non-SQL exceptions get a localized ExplainFailed message built from the exception
            // text, and no explainData is returned.
            log.error("Failed to execute explain plan", e);
            return genFailedResult(ResourceBundleHolder.tr("ExplainFailed").formatted(e.getMessage()));
        }
        return genOkResult(explainData);
    }

    /**
     * Reads full column details for one table in ordinal order. getTableAndView treats an empty
     * result as proof that no table or view of that name exists.
     */
    private List<DbColumn> getColumns55(String schemaName, String tableName, Connection conn) {
        String sql =
                """
                select
                    column_name, data_type, ordinal_position, column_comment,
                    is_nullable, column_default,
                    character_maximum_length, column_type,
                    numeric_precision, numeric_scale
                from information_schema.columns
                where table_schema = ? and table_name = ?
                order by ordinal_position
                """;
        return queryForList(
                conn,
                sql,
                schemaAndName(schemaName, tableName),
                (rs) -> {
                    DbColumn dbColumn = new DbColumn();
                    try {
                        dbColumn.setName(rs.getString("column_name"));
                        dbColumn.setObjectId(rs.getInt("ordinal_position"));
                        dbColumn.setComment(rs.getString("column_comment"));
                        // information_schema reports nullability as the text YES or NO, so only an
                        // exact YES marks the column nullable.
                        dbColumn.setNullable("YES".equals(rs.getString("is_nullable")));

                        String dataType = rs.getString("data_type");
                        // column_type holds the full type, such as "int(10) unsigned",
                        // "enum('a','b')" or "timestamp(3)".
                        String columnType = rs.getString("column_type");
                        dbColumn.setTypeName(columnType);
                        switch (dataType) {
                            // Integer types keep the display width from column_type, for example
                            // "int(11)" gives length 11. Types with extra words such as
                            // "int(10) unsigned" fail the pattern and fall back to the numeric
                            // precision.
                            case "integer", "int", "bigint", "smallint", "tinyint", "mediumint":
                                if (columnType != null
                                        && columnType.matches("\\w+\\(\\d+\\)")) {
                                    // replaceAll keeps only the digits captured inside the
                                    // parentheses, so "bigint(20)" becomes "20" and parses to 20.
                                    // The matches check just above guarantees that the capture is
                                    // present and holds only digits.
                                    int length =
                                            Integer.parseInt(
                                                    columnType.replaceAll(
                                                            "\\w+\\((\\d+)\\)", "$1"));
                                    dbColumn.setLength(length);
                                    dbColumn.setScale(0);
                                } else {
                                    dbColumn.setLength(rs.getInt("numeric_precision"));
                                    // Integer types have no fractional part, so scale is forced to
                                    // 0 whichever branch sets the length.
                                    dbColumn.setScale(0);
                                }
                                break;
                            // Floating and fixed-point types keep both precision and scale, so a
                            // decimal(10,2) column gets length 10 and scale 2.
                            case "float", "double", "decimal", "numeric":
                                dbColumn.setLength(rs.getInt("numeric_precision"));
                                dbColumn.setScale(rs.getInt("numeric_scale"));
                                break;
                            case "char", "varchar", "binary", "varbinary", "text", "tinytext", "mediumtext", "longtext":
                                // getLong is used because the maximum length of longtext does not
                                // fit in an int.
                                dbColumn.setLength(rs.getLong("character_maximum_length"));
                                break;
                        }
                        // The default is kept as text, and a column with no default gets null from
                        // getString.
                        dbColumn.setValue(rs.getString("column_default"));
                    } catch (SQLException e) {
                        // A failed read is logged and the partly filled column is still returned,
                        // so the list keeps one entry per information_schema row.
                        log.error("Failed to get column", e);
                    }
                    return dbColumn;
                });
    }

    /**
     * Builds one Index per index of the table from information_schema.STATISTICS, which has one
     * row for each column of each index.
     */
    private List<DbTable.Index> getIndices55(
            String schemaName, String objectName, Connection conn) {
        String sql =
                """
                select
                    INDEX_SCHEMA, INDEX_NAME, TABLE_NAME, TABLE_SCHEMA, NON_UNIQUE, INDEX_TYPE, INDEX_COMMENT,
                    COLUMN_NAME, COLLATION, CARDINALITY, SUB_PART, NULLABLE
                from information_schema.STATISTICS
                where TABLE_SCHEMA = ? and TABLE_NAME = ?
                order by INDEX_NAME, SEQ_IN_INDEX
                """;

        // Rows are first copied into string maps, so the grouping below can rebuild index objects
        // without holding the ResultSet open.
        List<Map<String, String>> indexRows =
                queryForList(
                        conn,
                        sql,
                        schemaAndName(schemaName, objectName),
                        (rs) -> {
                            Map<String, String> row = new HashMap<>();
                            try {
                                row.put("INDEX_SCHEMA", rs.getString("INDEX_SCHEMA"));
                                row.put("INDEX_NAME", rs.getString("INDEX_NAME"));
                                row.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                                row.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                                row.put("NON_UNIQUE", rs.getString("NON_UNIQUE"));
                                row.put("INDEX_TYPE", rs.getString("INDEX_TYPE"));
                                row.put("INDEX_COMMENT", rs.getString("INDEX_COMMENT"));
                                row.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                                row.put("COLLATION", rs.getString("COLLATION"));
                                row.put("CARDINALITY", rs.getString("CARDINALITY"));
                                row.put("SUB_PART", rs.getString("SUB_PART"));
                                row.put("NULLABLE", rs.getString("NULLABLE"));
                            } catch (SQLException e) {
                                log.error("Failed to get index", e);
                            }
                            return row;
                        });

        // Each row is turned into an Index, and rows are grouped by those Index objects, so the
        // rows of one index fold into one entry as far as Index's equals treats them as the same.
        // groupingBy keeps encounter order within each group, and the query orders by
        // SEQ_IN_INDEX, so an index on (a, b) yields the column list [a, b].
        return indexRows.stream()
                .collect(
                        Collectors.groupingBy(
                                row -> {
                                    DbTable.Index idx = new DbTable.Index();
                                    idx.setSchemaName(row.get("INDEX_SCHEMA"));
                                    idx.setIndexName(row.get("INDEX_NAME"));
                                    idx.setObjectId(
                                            Objects.hash(idx.getSchemaName(), idx.getIndexName()));
                                    idx.setTableName(row.get("TABLE_NAME"));
                                    idx.setType(row.get("INDEX_TYPE"));
                                    // MySQL always names the primary key index PRIMARY, which is
                                    // how it is recognized here.
                                    if (idx.getIndexName().equals("PRIMARY")) {
                                        idx.setPrimaryIndex(true);
                                    }
                                    // NON_UNIQUE is 0 for unique indexes and 1 otherwise, and it
                                    // is compared here as text.
                                    idx.setUnique("0".equals(row.get("NON_UNIQUE")));
                                    return idx;
                                },
                                Collectors.mapping(
                                        row -> row.get("COLUMN_NAME"),
                                        Collectors.filtering(Objects::nonNull, Collectors.toList()))))
                .entrySet().stream()
                .map(
                        entry -> {
                            DbTable.Index idx = entry.getKey();
                            List<String> columnNames = entry.getValue();
                            idx.setColumnNames(columnNames);
                            return idx;
                        })
                .sorted(new IndexComparator())
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Collects key constraints from TABLE_CONSTRAINTS joined to KEY_COLUMN_USAGE, with one row per
     * constraint column. It then adds check constraints when the server has them and returns all
     * of them sorted.
     */
    private List<DbTable.Constraint> getConstraints55(
            String schemaName, String objectName, Connection conn) {
        // The join matches schema, table and constraint name, so each constraint's rows list its
        // own columns only, ordered by ORDINAL_POSITION.
        String sql =
                """
                select
                    t1.CONSTRAINT_SCHEMA, t1.CONSTRAINT_NAME, t1.TABLE_NAME, t1.TABLE_SCHEMA, t1.CONSTRAINT_TYPE,
                    t2.COLUMN_NAME,
                    t2.REFERENCED_TABLE_SCHEMA, t2.REFERENCED_TABLE_NAME, t2.REFERENCED_COLUMN_NAME
                from information_schema.TABLE_CONSTRAINTS t1, information_schema.KEY_COLUMN_USAGE t2
                where t1.CONSTRAINT_SCHEMA = t2.CONSTRAINT_SCHEMA
                    and t1.TABLE_NAME = t2.TABLE_NAME
                    and t1.CONSTRAINT_NAME = t2.CONSTRAINT_NAME
                    and t1.TABLE_SCHEMA = ? and t1.TABLE_NAME = ?
                order by t1.CONSTRAINT_NAME, t2.ORDINAL_POSITION
                """;
        List<Map<String, String>> consRows =
                queryForList(
                        conn,
                        sql,
                        schemaAndName(schemaName, objectName),
                        (rs) -> {
                            Map<String, String> row = new HashMap<>();
                            try {
                                row.put("CONSTRAINT_SCHEMA", rs.getString("CONSTRAINT_SCHEMA"));
                                row.put("CONSTRAINT_NAME", rs.getString("CONSTRAINT_NAME"));
                                row.put("TABLE_NAME", rs.getString("TABLE_NAME"));
                                row.put("TABLE_SCHEMA", rs.getString("TABLE_SCHEMA"));
                                row.put("CONSTRAINT_TYPE", rs.getString("CONSTRAINT_TYPE"));
                                row.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
                                row.put(
                                        "REFERENCED_TABLE_SCHEMA",
                                        rs.getString("REFERENCED_TABLE_SCHEMA"));
                                row.put(
                                        "REFERENCED_TABLE_NAME",
                                        rs.getString("REFERENCED_TABLE_NAME"));
                                row.put(
                                        "REFERENCED_COLUMN_NAME",
                                        rs.getString("REFERENCED_COLUMN_NAME"));
                            } catch (SQLException e) {
                                log.error("Failed to get constraint", e);
                            }
                            return row;
                        });

        List<DbTable.Constraint> constraints =
                consRows.stream()
                        .collect(
                                Collectors.groupingBy(
                                        row -> {
                                            DbTable.Constraint cons = new DbTable.Constraint();
                                            cons.setSchemaName(row.get("CONSTRAINT_SCHEMA"));
                                            // indexSchema is set to the constraint's schema so
                                            // that getTableAndView can compare it with an index's
                                            // schema.
                                            cons.setIndexSchema(row.get("CONSTRAINT_SCHEMA"));
                                            cons.setName(row.get("CONSTRAINT_NAME"));
                                            cons.setTableName(row.get("TABLE_NAME"));
                                            // The id hashes the requested schema and table with
                                            // the constraint name, so the same constraint keeps
                                            // the same id across calls.
                                            cons.setObjectId(
                                                    Objects.hash(
                                                            schemaName,
                                                            objectName,
                                                            cons.getName()));
                                            String constraintType = row.get("CONSTRAINT_TYPE");
                                            cons.setType(constraintType);
                                            // Primary key constraints are tied to the index MySQL
                                            // calls PRIMARY, and unique constraints to the index
                                            // of the same name. Other types, such as foreign keys,
                                            // get no index name and are never matched to an index.
                                            if (constraintType.equals("PRIMARY KEY")) {
                                                cons.setIndexName("PRIMARY");
                                            } else if (constraintType.equals("UNIQUE")) {
                                                cons.setIndexName(row.get("CONSTRAINT_NAME"));
                                            }
                                            // The referenced schema, table and column are null for
                                            // rows that are not foreign keys.
                                            cons.setRefSchema(row.get("REFERENCED_TABLE_SCHEMA"));
                                            cons.setRefTable(row.get("REFERENCED_TABLE_NAME"));
                                            cons.setRefColumns(row.get("REFERENCED_COLUMN_NAME"));
                                            return cons;
                                        },
                                        Collectors.mapping(
                                                row -> row.get("COLUMN_NAME"),
                                                Collectors.filtering(
                                                        Objects::nonNull,
                                                        Collectors.toList()))))
                        .entrySet().stream()
                        .map(
                                entry -> {
                                    DbTable.Constraint cons = entry.getKey();
                                    List<String> columnNames = entry.getValue();
                                    cons.setColumnNames(columnNames);
                                    // The condition is the column list joined with commas, so a
                                    // key on columns a and b gets the condition "a, b".
                                    cons.setCondition(String.join(", ", columnNames));
                                    return cons;
                                })
                        .collect(Collectors.toCollection(ArrayList::new));

        // Probes for a CHECK_CONSTRAINTS table first, so the check query runs only when the
        // server's information_schema has one. Otherwise the count is 0 and only key constraints
        // are returned.
        sql =
                "select count(1) from information_schema.tables where table_schema = 'information_schema' and table_name = 'CHECK_CONSTRAINTS'";
        Integer count = queryForInt(conn, sql);
        if (count > 0) {
            sql =
                    """
                    select
                        t1.CONSTRAINT_SCHEMA, t1.CONSTRAINT_NAME, t1.TABLE_NAME, t1.TABLE_SCHEMA,
                        t2.CHECK_CLAUSE
                    from information_schema.TABLE_CONSTRAINTS t1, information_schema.CHECK_CONSTRAINTS t2
                    where t1.CONSTRAINT_SCHEMA = t2.CONSTRAINT_SCHEMA
                        and t1.CONSTRAINT_NAME = t2.CONSTRAINT_NAME
                        and t1.TABLE_SCHEMA = ? and t1.TABLE_NAME = ?
                        and t1.CONSTRAINT_TYPE = 'CHECK'
                    """;
            List<DbTable.Constraint> checkConstraints =
                    queryForList(
                            conn,
                            sql,
                            schemaAndName(schemaName, objectName),
                            (rs) -> {
                                DbTable.Constraint cons = new DbTable.Constraint();
                                try {
                                    cons.setSchemaName(rs.getString("CONSTRAINT_SCHEMA"));
                                    cons.setName(rs.getString("CONSTRAINT_NAME"));
                                    cons.setTableName(rs.getString("TABLE_NAME"));
                                    cons.setObjectId(
                                            Objects.hash(schemaName, objectName, cons.getName()));
                                    // Check constraints carry no column list; their condition is
                                    // the check clause text itself.
                                    cons.setType("CHECK");
                                    cons.setCondition(rs.getString("CHECK_CLAUSE"));
                                } catch (SQLException e) {
                                    log.error("Failed to get check constraint", e);
                                }
                                return cons;
                            });
            constraints.addAll(checkConstraints);
        }

        // Sorts by type in descending text order, then by name in ascending order. UNIQUE, PRIMARY
        // KEY, FOREIGN KEY and CHECK therefore come out in that order, and two unique constraints
        // named u_b and u_a end up as u_a then u_b.
        constraints.sort(
                (a, b) -> {
                    int typeCompare = a.getType().compareTo(b.getType());
                    if (typeCompare != 0) {
                        return -typeCompare;
                    }
                    return a.getName().compareTo(b.getName());
                });
        return constraints;
    }

    /**
     * Returns the top-level partitions in position order, each carrying its own subpartitions; an
     * unpartitioned table gives an empty list.
     */
    private List<DbTable.Partition> getPartitions55(
            String schemaName, String objectName, Connection conn) {
        // An unpartitioned table has a single PARTITIONS row with a null partition_name, which the
        // last condition drops.
        String sql =
                """
                select
                    partition_name, subpartition_name, partition_ordinal_position,
                    subpartition_ordinal_position, partition_method, subpartition_method,
                    partition_expression, subpartition_expression,
                    table_rows, partition_description
                from information_schema.PARTITIONS
                where TABLE_SCHEMA = ? and TABLE_NAME = ?
                    and partition_name is not null
                """;
        // Positions and row counts are stored as boxed Long values that the casts below rely on.
        // getLong turns a null subpartition position into 0.
        List<Map<String, Object>> partitionRows =
                queryForList(
                        conn,
                        sql,
                        schemaAndName(schemaName, objectName),
                        (rs) -> {
                            Map<String, Object> row = new HashMap<>();
                            try {
                                row.put("partition_name", rs.getString("partition_name"));
                                row.put("subpartition_name", rs.getString("subpartition_name"));
                                row.put(
                                        "partition_ordinal_position",
                                        rs.getLong("partition_ordinal_position"));
                                row.put(
                                        "subpartition_ordinal_position",
                                        rs.getLong("subpartition_ordinal_position"));
                                row.put("partition_method", rs.getString("partition_method"));
                                row.put(
                                        "subpartition_method",
                                        rs.getString("subpartition_method"));
                                row.put(
                                        "partition_expression",
                                        rs.getString("partition_expression"));
                                row.put(
                                        "subpartition_expression",
                                        rs.getString("subpartition_expression"));
                                row.put("table_rows", rs.getLong("table_rows"));
                                row.put(
                                        "partition_description",
                                        rs.getString("partition_description"));
                            } catch (SQLException e) {
                                log.error("Failed to get partition", e);
                            }
                            return row;
                        });

        // Rows are grouped by the Partition built from each row, so the rows of one composite
        // partition, one per subpartition, fold into a single key as far as Partition's equals
        // allows. The mapped values are the subpartitions, or null for a row that has no
        // subpartition.
        return partitionRows.stream()
                .collect(
                        Collectors.groupingBy(
                                row -> {
                                    DbTable.Partition partition = new DbTable.Partition();
                                    // The 1-based ordinal position serves as both the id and the
                                    // sort key of the partition.
                                    int position = ((Long) row.get("partition_ordinal_position")).intValue();
                                    partition.setObjectId(position);
                                    partition.setName((String) row.get("partition_name"));
                                    partition.setPosition(position);
                                    partition.setType((String) row.get("partition_method"));
                                    String partitionColumn =
                                            (String) row.get("partition_expression");
                                    if (partitionColumn != null
                                            && !partitionColumn.isBlank()) {
                                        partition.setPartitionColumns(List.of(partitionColumn));
                                    }
                                    partition.setRowCount((Long) row.get("table_rows"));
                                    // HASH partitions have no bound, so partition_description is
                                    // kept as the high value only for other methods, such as the
                                    // VALUES LESS THAN limit of a RANGE partition.
                                    if (!"HASH".equals(partition.getType())) {
                                        partition.setHighValue(
                                                (String) row.get("partition_description"));
                                    }
                                    return partition;
                                },
                                Collectors.mapping(
                                        row -> {
                                            String name = (String) row.get("subpartition_name");
                                            if (name != null && !name.isBlank()) {
                                                DbTable.Partition subPartition =
                                                        new DbTable.Partition();
                                                subPartition.setName(name);
                                                int position =
                                                        ((Long)
                                                                        row.get(
                                                                                "subpartition_ordinal_position"))
                                                                .intValue();
                                                subPartition.setObjectId(position);
                                                subPartition.setPosition(position);
                                                subPartition.setType(
                                                        (String)
                                                                row.get("subpartition_method"));
                                                String subPartitionColumn =
                                                        (String)
                                                                row.get(
                                                                        "subpartition_expression");
                                                if (subPartitionColumn != null
                                                        && !subPartitionColumn.isBlank()) {
                                                    subPartition.setPartitionColumns(
                                                            List.of(subPartitionColumn));
                                                }
                                                subPartition.setRowCount(
                                                        (Long) row.get("table_rows"));
                                                // A subpartition takes its bound from the same
                                                // partition_description as its parent row, unless
                                                // its own method is HASH.
                                                if (!"HASH".equals(subPartition.getType())) {
                                                    subPartition.setHighValue(
                                                            (String) row.get(
                                                                    "partition_description"));
                                                }
                                                return subPartition;
                                            }
                                            // A null marks a row without a subpartition; these
                                            // nulls are filtered out when the groups are turned
                                            // into partitions.
                                            return null;
                                        },
                                        Collectors.toList())))
                .entrySet().stream()
                .map(
                        entry -> {
                            DbTable.Partition partition = entry.getKey();
                            // Nulls are removed and the remaining subpartitions are ordered by
                            // their ordinal position.
                            List<DbTable.Partition> subPartitions =
                                    entry.getValue().stream()
                                            .filter(Objects::nonNull)
                                            .sorted(
                                                    Comparator.comparingInt(
                                                            DbTable.Partition::getPosition))
                                            .toList();
                            if (!subPartitions.isEmpty()) {
                                DbTable.Partition firstSubPartition = subPartitions.getFirst();
                                partition.setChildPartitionType(firstSubPartition.getType());
                                partition.setChildPartitionColumns(
                                        firstSubPartition.getPartitionColumns());
                                partition.setSubPartitions(subPartitions);
                                partition.setComposite(true);
                                // A composite partition's row count is replaced by the sum over
                                // its subpartitions, so subpartitions with 10 and 15 rows give 25.
                                partition.setRowCount(
                                        subPartitions.stream()
                                                .mapToLong(DbTable.Partition::getRowCount)
                                                .sum());
                            }
                            return partition;
                        })
                .sorted(Comparator.comparingInt(DbTable.Partition::getPosition))
                .toList();
    }

    /**
     * Builds the two bind values in the order schema then name, which matches every query in this
     * class that calls it, since each where clause tests the schema before the name.
     */
    private static List<Object> schemaAndName(String schemaName, String objectName) {
        List<Object> params = new ArrayList<>();
        params.add(schemaName);
        params.add(objectName);
        return params;
    }
}

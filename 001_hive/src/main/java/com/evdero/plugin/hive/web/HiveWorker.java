/*
 * Connects to HiveServer2 over JDBC and serves the worker operations: sessions, metadata browsing,
 * DDL loading and statement execution. connect opens a connection through a JDBC Driver found by
 * ServiceLoader and stores it in the inherited sessionMap under a random id. Every later call
 * looks the session up by that id, and getConnection reopens a closed connection from the stored
 * configuration. Metadata reads turn SHOW and DESCRIBE rows into strings and parse them into DTOs.
 * A query returns one page of rows, and an unfinished result set is parked in the session under an
 * rsId for loadMoreData until a short page or closeResultSet ends it.
 */
package com.evdero.plugin.hive.web;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DBSchema;
import com.evdero.common.dto.DbCfg;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.DbView;
import com.evdero.common.dto.ExplainData;
import com.evdero.common.dto.ObjectOption;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.enums.ObjectType;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.common.utils.UUIDUtil;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Memo;
import com.evdero.web.base.Session;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * HiveServer2 worker. Metadata comes from HiveQL's SHOW and DESCRIBE statements; Hive has no
 * transactions, so statements take effect at once and commit and rollback have nothing to do.
 */
@Slf4j
public class HiveWorker extends AbstractWorker {

    /**
     * Rows per page returned by execute and loadMoreData, also set as the driver's fetch size. A
     * page of exactly this many rows is taken to mean more may follow.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Picks each Order(col:..., order:N) entry out of the Sort Columns: value. Group 1 is the
     * column and group 2 the digit, where 1 maps to ASC and any other digit to DESC.
     */
    private static final Pattern SORT_COLUMN = Pattern.compile("Order\\(col:([^,]+), order:(\\d)\\)");
    /** The option group of the Hive configuration settings, which follow "?" in the URL. */
    public static final String HIVE_CONF_GROUP = "Hive configuration";

    /** The DESCRIBE FORMATTED rows the table view and the adapter read, kept under their labels. */
    private static final Set<String> STORAGE_LABELS = Set.of("Location:", "Table Type:", "Compressed:", "SerDe Library:",
            "InputFormat:", "OutputFormat:");

    /**
     * The adapter passed up supplies the quoting, SQL type mapping and default-schema calls this
     * worker makes.
     */
    public HiveWorker(Memo memo) {
        super(memo, new HiveAdapter());
    }

    // ==================== Sessions ====================

    @Override
    public Result<String> connect(DbCfg dbCfg) {
        try {
            Connection conn = openConnection(dbCfg);
            String sessionId = UUIDUtil.randomString();
            sessionMap.put(sessionId, new Session(sessionId, conn, dbCfg));
            // The session's database is the adapter's default schema, which unqualified queries use.
            adapter.initDefaultSchema(schemas(conn), dbCfg);
            return ResultGenerator.genOkResult(sessionId);
        } catch (SQLException | RuntimeException e) {
            log.error("Failed to connect to HiveServer2", e);
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectFailed") + ": " + e.getMessage());
        }
    }

    /**
     * Opens a connection to jdbc:hive2://host:port/database with the options as the URL's session
     * settings (";key=value") and those of HIVE_CONF_GROUP as its Hive configuration settings
     * ("?key=value;..."), through the Hive driver beside the plug-in.
     */
    private Connection openConnection(DbCfg dbCfg) throws SQLException {
        StringBuilder url = new StringBuilder("jdbc:hive2://").append(dbCfg.getDbHost()).append(':')
                .append(Objects.requireNonNullElse(dbCfg.getDbPort(), 10000)).append('/')
                .append(Objects.requireNonNullElse(dbCfg.getDbSid(), "default"));
        StringBuilder confs = new StringBuilder();
        if (dbCfg.getDbOpt() != null) {
            // Options whose value is null or blank are dropped. Hive configuration entries gather
            // in confs, the first after '?' and the rest after ';', while every other group's
            // entries go onto the URL after ';'. For example, Connection {transportMode=binary}
            // plus Hive configuration {hive.exec.parallel=true} give
            // .../sales;transportMode=binary?hive.exec.parallel=true.
            dbCfg.getDbOpt().forEach((name, group) -> group.forEach((key, value) -> {
                if (value != null && StringUtils.isNotBlank(String.valueOf(value))) {
                    StringBuilder part = HIVE_CONF_GROUP.equals(name) ? confs.append(confs.isEmpty() ? '?' : ';') : url.append(';');
                    part.append(key).append('=').append(value);
                }
            }));
        }
        // Configuration settings come after every session setting, whatever order the option
        // groups were iterated in.
        url.append(confs);
        Properties props = new Properties();
        // User and password travel as connection properties, not in the URL, and are left out when
        // blank.
        if (StringUtils.isNotBlank(dbCfg.getDbUser())) {
            props.setProperty("user", dbCfg.getDbUser());
        }
        if (StringUtils.isNotBlank(dbCfg.getDbPwd())) {
            props.setProperty("password", dbCfg.getDbPwd());
        }
        // Drivers are gathered from this class's module layer when it has one, then from its class
        // loader. The first that accepts the URL opens the connection, so a layer driver is tried
        // before a loader one.
        ModuleLayer layer = getClass().getModule().getLayer();
        List<Driver> drivers = new ArrayList<>();
        if (layer != null) {
            ServiceLoader.load(layer, Driver.class).forEach(drivers::add);
        }
        ServiceLoader.load(Driver.class, getClass().getClassLoader()).forEach(drivers::add);
        for (Driver driver : drivers) {
            if (driver.acceptsURL(url.toString())) {
                return driver.connect(url.toString(), props);
            }
        }
        // Reached when no loaded driver accepts the URL; connect reports the message as a failure.
        throw new SQLException("No Hive driver found for " + url);
    }

    @Override
    protected Connection getConnection(String sessionId) {
        // Null here means an unknown session or a failed reopen; the callers in this class turn it
        // into SessionInvalid.
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return null;
        }
        try {
            // A closed connection is opened again with the session's configuration.
            if (session.getConnection() == null || session.getConnection().isClosed()) {
                session.setConnection(openConnection(session.getDbCfg()));
            }
            return session.getConnection();
        } catch (SQLException e) {
            log.error("Failed to reconnect to HiveServer2", e);
            return null;
        }
    }

    @Override
    public Result<Void> setDefaultSchema(String sessionId, String schemaName) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try (Statement stmt = conn.createStatement()) {
            // The name is quoted by the adapter before the switch statement is built. The
            // adapter's default changes only after the statement succeeds, so a failed switch
            // leaves it unchanged.
            stmt.execute(adapter.getChangeSchemaSQL(adapter.regularize(schemaName, true)));
            adapter.changeDefaultSchema(schemaName);
            return ResultGenerator.genOkResult();
        } catch (SQLException e) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SetDefaultSchemaFailed") + ": " + e.getMessage());
        }
    }

    /** Hive commits every statement itself. */
    @Override
    public Result<Void> commit(String sessionId) {
        // Succeeds whenever the session id is known; nothing is sent to the server.
        return sessionMap.containsKey(sessionId) ? ResultGenerator.genOkResult()
                : ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
    }

    /** Hive has nothing to roll back. */
    @Override
    public Result<Void> rollback(String sessionId) {
        return commit(sessionId);
    }

    // ==================== Browsing ====================

    @FunctionalInterface
    private interface Reader<T> {
        /**
         * Lets each metadata read be a lambda that may throw SQLException, which read catches and
         * turns into a failed result.
         */
        T read(Connection conn) throws SQLException;
    }

    /** Runs a metadata read on the session's connection; a failed read answers its message. */
    private <T> Result<T> read(String sessionId, Reader<T> reader) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        try {
            return ResultGenerator.genOkResult(reader.read(conn));
        } catch (SQLException e) {
            log.error("Metadata read failed", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    /** The rows of a statement, each as its column values in order. */
    private static List<List<String>> rows(Connection conn, String sql) throws SQLException {
        // Every value is read with getString, so numbers and complex types arrive as text.
        // Statement and result set are closed before returning, and an empty result gives an empty
        // list.
        List<List<String>> rows = new ArrayList<>();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private String qualified(String schemaName, String name) {
        // Each part goes through the adapter's regularize, which the tests show backquoting a name
        // such as Note, and the two are joined by a dot.
        return adapter.regularize(schemaName, true) + "." + adapter.regularize(name, true);
    }

    private static List<DBSchema> schemas(Connection conn) throws SQLException {
        List<DBSchema> schemas = new ArrayList<>();
        // The first column of each SHOW DATABASES row is taken as the database name, in the order
        // returned.
        for (List<String> row : rows(conn, "SHOW DATABASES")) {
            DBSchema schema = new DBSchema();
            schema.setSchemaName(row.getFirst());
            schemas.add(schema);
        }
        return schemas;
    }

    @Override
    public Result<List<DBSchema>> getSchemaList(String sessionId) {
        return read(sessionId, HiveWorker::schemas);
    }

    @Override
    public Result<List<DbObject>> getObjectList(String sessionId, String schemaName, List<String> objectTypes) {
        return read(sessionId, conn -> {
            String schema = adapter.regularize(schemaName, true);
            // Each SHOW TABLES name that also appears under SHOW VIEWS is typed VIEW, and every
            // other one TABLE.
            List<String> views = rows(conn, "SHOW VIEWS IN " + schema).stream().map(List::getFirst).toList();
            List<DbObject> objects = new ArrayList<>();
            for (List<String> row : rows(conn, "SHOW TABLES IN " + schema)) {
                ObjectType type = views.contains(row.getFirst()) ? ObjectType.VIEW : ObjectType.TABLE;
                // An empty type filter lets every object through; otherwise the type's enum name
                // must be in the list.
                if (objectTypes.isEmpty() || objectTypes.contains(type.name())) {
                    DbObject object = new DbObject();
                    object.setSchemaName(schemaName);
                    object.setObjectName(row.getFirst());
                    object.setObjectType(type);
                    // The id is a hash of type, schema and name, so the same object gets the same
                    // id on every listing.
                    object.setObjectId(Objects.hash(type, schemaName, row.getFirst()));
                    objects.add(object);
                }
            }
            return objects;
        });
    }

    @Override
    public Result<List<DbObject>> getObjectsFast(String sessionId, String schemaName, boolean searchable) {
        // The searchable flag does not change the result; the inherited cacheTypes list serves as
        // the type filter.
        return getObjectList(sessionId, schemaName, cacheTypes);
    }

    @Override
    public Result<List<DbObject>> getExportableObjects(String sessionId, String schemaName) {
        return getObjectList(sessionId, schemaName, List.of(ObjectType.TABLE.name(), ObjectType.VIEW.name()));
    }

    @Override
    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {
        Result<List<DbObject>> objects = getObjectList(sessionId, schemaName, List.of(ObjectType.TABLE.name()));
        // Any code other than 200 is treated as a failure and only its message is passed on.
        if (objects.getCode() != 200) {
            return ResultGenerator.genFailedResult(objects.getMsg());
        }
        return ResultGenerator.genOkResult(objects.getData().stream().map(object -> {
            DbTable table = new DbTable();
            table.setSchemaName(schemaName);
            table.setName(object.getObjectName());
            table.setObjectId(object.getObjectId());
            return table;
        }).toList());
    }

    @Override
    public Result<List<DbColumn>> getColumnsFast(String sessionId, String schemaName, String tableName) {
        // Reads the plain column list only; partition, storage and parameter details come from
        // getTableAndView.
        return read(sessionId, conn -> columns(rows(conn, "DESCRIBE " + qualified(schemaName, tableName)), schemaName, tableName));
    }

    /**
     * The columns of DESCRIBE rows (name, type, comment), after any leading "# col_name" header and
     * blank rows, up to the next blank or "#" row.
     */
    private List<DbColumn> columns(List<List<String>> rows, String schemaName, String tableName) {
        List<DbColumn> columns = new ArrayList<>();
        for (List<String> row : rows) {
            String name = trim(row.getFirst());
            // Rows are skipped only while no column has been taken yet, so a header or leading
            // blanks never end the scan. For example, rows "# col_name", "", "id bigint", "", "#
            // Partition Information" give just id.
            if (columns.isEmpty() && (name.startsWith("# col_name") || name.isEmpty())) {
                continue;
            }
            if (name.isEmpty() || name.startsWith("#")) {
                break;
            }
            DbColumn column = new DbColumn();
            column.setSchemaName(schemaName);
            column.setTableName(tableName);
            // Column ids count from 1 in DESCRIBE order.
            column.setObjectId(columns.size() + 1);
            column.setName(name);
            column.setTypeName(trim(row.get(1)));
            column.setType(adapter.getSqlType(column.getTypeName()));
            // Nullability is not read from DESCRIBE, so every column is marked nullable.
            column.setNullable(true);
            // A blank or missing third value leaves the comment null.
            column.setComment(row.size() > 2 ? nullIfBlank(row.get(2)) : null);
            columns.add(column);
        }
        return columns;
    }

    private static String trim(String value) {
        // Null becomes the empty string, so the startsWith and isEmpty checks never see null.
        return value == null ? "" : value.strip();
    }

    private static String nullIfBlank(String value) {
        return value == null || value.isBlank() ? null : value.strip();
    }

    /**
     * A table from DESCRIBE FORMATTED: its columns; its partition columns (with their types and
     * comments) and partitions; its buckets and sort columns; its parameters (numRows, ...) and
     * storage rows under their labels; a view with its query.
     */
    @Override
    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String objectName) {
        return read(sessionId, conn -> {
            List<List<String>> rows = rows(conn, "DESCRIBE FORMATTED " + qualified(schemaName, objectName));
            // The same rows serve twice: columns takes the leading column list, and the loop below
            // walks every row for sections and labelled values.
            List<DbColumn> columns = columns(rows, schemaName, objectName);
            Map<String, String> details = new LinkedHashMap<>();
            Map<String, String> params = new LinkedHashMap<>();
            List<DbColumn> partitionColumns = new ArrayList<>();
            // Holds the title of the last # row seen, which decides how the rows under it are
            // read.
            String section = "";
            for (List<String> row : rows) {
                String first = trim(row.getFirst());
                String second = row.size() > 1 ? trim(row.get(1)) : "";
                String third = row.size() > 2 ? trim(row.get(2)) : "";
                if (first.startsWith("# col_name")) {
                    // The column header row that follows a section's title, e.g. under
                    // # Partition Information.
                    continue;
                }
                // A # row opens a new section. Under # Partition Information each named row is a
                // partition column, and under a # Detailed section a row with an empty first cell
                // carries a parameter name and value in cells two and three. Elsewhere, a first
                // cell ending in ':' is a label with its value in cell two, and a later duplicate
                // label overwrites the earlier one.
                if (first.startsWith("#")) {
                    section = first;
                } else if (section.startsWith("# Partition Information") && !first.isEmpty()) {
                    DbColumn column = new DbColumn();
                    column.setName(first);
                    column.setTypeName(second);
                    column.setComment(third);
                    partitionColumns.add(column);
                } else if (first.isEmpty() && !second.isEmpty() && section.startsWith("# Detailed")) {
                    params.put(second, third);
                } else if (first.endsWith(":")) {
                    details.put(first, second);
                }
            }
            // A view is recognised only by the Table Type: value VIRTUAL_VIEW; everything else is
            // built as a table.
            if ("VIRTUAL_VIEW".equals(details.get("Table Type:"))) {
                DbView view = new DbView();
                view.setSchemaName(schemaName);
                view.setName(objectName);
                view.setObjectId(Objects.hash(schemaName, objectName));
                view.setComment(params.get("comment"));
                // The expanded query is preferred, with the original query used when the expanded
                // one is absent.
                view.setDefinition(Objects.requireNonNullElse(details.get("Expanded Query:"), details.get("Original Query:")));
                view.getColumns().addAll(columns);
                return view;
            }
            DbTable table = new DbTable();
            table.setSchemaName(schemaName);
            table.setName(objectName);
            table.setObjectId(Objects.hash(schemaName, objectName));
            table.setComment(params.get("comment"));
            table.getColumns().addAll(columns);
            // A missing or unparsable numRows counts as 0.
            table.setRowCount(parseLong(params.get("numRows")));
            // The storage rows join the parameter map under their labels with the colon, such as
            // Location: beside numRows, so tableParams carries both kinds.
            STORAGE_LABELS.forEach(label -> {
                if (details.containsKey(label)) {
                    params.put(label, details.get(label));
                }
            });
            table.setTableParams(params);
            // The three partition lists are parallel, index i of each describing the same column.
            // A missing comment is an empty string here, not null, since trim turned it so.
            table.setPartitionColumns(partitionColumns.stream().map(DbColumn::getName).toList());
            table.setPartitionColumnTypes(partitionColumns.stream().map(DbColumn::getTypeName).toList());
            table.setPartitionColumnComments(partitionColumns.stream().map(DbColumn::getComment).toList());
            // Partitions are fetched only when the table has partition columns. Each SHOW
            // PARTITIONS row's first value names one, numbered from 1 in the order returned.
            if (!partitionColumns.isEmpty()) {
                for (List<String> partition : rows(conn, "SHOW PARTITIONS " + qualified(schemaName, objectName))) {
                    DbTable.Partition p = new DbTable.Partition();
                    p.setName(partition.getFirst());
                    p.setPosition(table.getPartitions().size() + 1);
                    table.getPartitions().add(p);
                }
            }
            // Zero, negative, missing or unparsable values all leave the bucket count null.
            int buckets = (int) parseLong(details.get("Num Buckets:"));
            table.setBucketCount(buckets > 0 ? buckets : null);
            // For example, Bucket Columns: [id] gives the list [id].
            table.setClusterColumns(list(details.get("Bucket Columns:")));
            // With no Sort Columns: row the matcher runs on an empty string and both lists stay
            // empty. For example, [Order(col:id, order:1)] gives columns [id] and orders [ASC].
            Matcher sort = SORT_COLUMN.matcher(Objects.requireNonNullElse(details.get("Sort Columns:"), ""));
            List<String> sortColumns = new ArrayList<>();
            List<String> sortOrders = new ArrayList<>();
            while (sort.find()) {
                sortColumns.add(sort.group(1));
                sortOrders.add("1".equals(sort.group(2)) ? "ASC" : "DESC");
            }
            table.setSortColumns(sortColumns);
            table.setSortOrders(sortOrders);
            return table;
        });
    }

    private static long parseLong(String value) {
        try {
            // Null gives 0 and surrounding whitespace is stripped first; any text Long.parseLong
            // rejects also gives 0.
            return value == null ? 0 : Long.parseLong(value.strip());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "[a, b]" as [a, b]; "[]" or nothing as []. */
    private static List<String> list(String value) {
        // Only one leading '[' and one trailing ']' are removed, and each element is stripped of
        // surrounding spaces.
        String inner = value == null ? "" : value.strip().replaceAll("^\\[|]$", "");
        return inner.isBlank() ? List.of() : Arrays.stream(inner.split(",")).map(String::strip).toList();
    }

    @Override
    public Result<DbTable.Index> getIndex(String sessionId, String schemaName, String indexName) {
        // Always fails with NotImplemented; no index lookup is attempted.
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotImplemented"));
    }

    @Override
    public Result<DbTable.Constraint> getConstraint(String sessionId, String schemaName, String constraintName) {
        return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("NotImplemented"));
    }

    /** The statement that creates a table or view, as SHOW CREATE TABLE gives it. */
    @Override
    public Result<String> loadDDL(String sessionId, DbObject dbObject, ObjectOption option) {
        // Only tables and views are accepted, and the message template is filled with the object's
        // type.
        if (dbObject.getObjectType() != ObjectType.TABLE && dbObject.getObjectType() != ObjectType.VIEW) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("UnsupportedObjectType").formatted(dbObject.getObjectType()));
        }
        // Each row's first value is one line of the statement; the lines are joined with newlines
        // and a semicolon is appended.
        return read(sessionId, conn -> String.join("\n", rows(conn, "SHOW CREATE TABLE "
                + qualified(dbObject.getSchemaName(), dbObject.getObjectName())).stream().map(List::getFirst).toList()) + ";");
    }

    // ==================== Statements ====================

    @Override
    public Result<DbData> execute(String sessionId, SqlWrapper sqlWrapper) {
        // The session is taken before getConnection, which may give it a new connection but
        // returns that same session's connection.
        Session session = sessionMap.get(sessionId);
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // Surrounding whitespace and then one trailing semicolon are removed, so "select 1;\n"
        // becomes "select 1".
        String sql = sqlWrapper.getSql().strip().replaceAll(";$", "");
        String executionId = sqlWrapper.getExecutionId();
        long start = System.currentTimeMillis();
        try {
            PreparedStatement stmt = conn.prepareStatement(sql);
            // Each parameter is bound by its zero-based index through the inherited
            // processInParam.
            for (int i = 0; i < sqlWrapper.getInParams().size(); i++) {
                processInParam(sqlWrapper, i, conn, stmt, sqlWrapper.getInParams().get(i));
            }
            stmt.setFetchSize(PAGE_SIZE);
            // Registered under the execution id for the length of the call; the finally block
            // removes it on every path.
            registerStatement(executionId, stmt);
            DbData dbData = new DbData();
            boolean isResultSet = stmt.execute();
            dbData.setResultSet(isResultSet);
            if (isResultSet) {
                ResultSet rs = stmt.getResultSet();
                // The result set is registered under the same id, and isCancelled is checked
                // against that id while the first page is read.
                registerResultSet(executionId, rs);
                ResultSetMetaData metaData = rs.getMetaData();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    DbData.Column column = new DbData.Column();
                    // Hive labels result columns "table.column".
                    String label = metaData.getColumnLabel(i);
                    // For example, label orders.id becomes id, and a label without a dot is kept
                    // as is.
                    column.setName(label.contains(".") ? label.substring(label.lastIndexOf('.') + 1) : label);
                    column.setLabel(column.getName());
                    column.setIndex(i - 1);
                    column.setTypeName(metaData.getColumnTypeName(i));
                    column.setType(metaData.getColumnType(i));
                    dbData.addColumn(column);
                }
                readPage(session, rs, dbData, executionId);
                // The driver cannot tell whether rows are left, so a full page keeps the result open.
                if (dbData.isPause() || dbData.getRows().size() >= PAGE_SIZE) {
                    String rsId = UUIDUtil.randomString();
                    // The result set stays open, parked in the session under a new rsId with the
                    // execution id that loadMoreData registers again.
                    session.addResultSet(rsId, rs, executionId);
                    dbData.setRsId(rsId);
                } else {
                    // A short, uncancelled page means the rows are exhausted, so the result set
                    // and statement are closed here.
                    rs.close();
                    stmt.close();
                    unregisterResultSet(executionId);
                }
            } else {
                dbData.setUpdateCount(stmt.getUpdateCount());
                stmt.close();
            }
            dbData.setDuration(System.currentTimeMillis() - start);
            // History is saved only on success and only when the request asks for it, with the
            // start time and duration.
            if (sqlWrapper.isRemember()) {
                memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, start, dbData.getDuration());
            }
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException | IOException e) {
            log.error("SQL execution failed", e);
            // The failed result still carries SQLState and error code when the cause was an
            // SQLException; an IOException gives an empty DbData.
            DbData dbData = new DbData();
            if (e instanceof SQLException sqlException) {
                dbData.setSqlState(sqlException.getSQLState());
                dbData.setErrorCode(sqlException.getErrorCode());
            }
            return ResultGenerator.genFailedResult(e.getMessage(), dbData);
        } finally {
            unregisterStatement(executionId);
        }
    }

    /** Reads up to a page of rows; a cancel stops after the row just read and marks the page paused. */
    private void readPage(Session session, ResultSet rs, DbData dbData, String executionId) throws SQLException, IOException {
        ResultSetMetaData metaData = rs.getMetaData();
        // Checking the size before rs.next keeps a full page from consuming a row it would not
        // return.
        while (dbData.getRows().size() < PAGE_SIZE && rs.next()) {
            DbData.Row row = new DbData.Row();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                // The callback handed to processData adds the column's value as text read through
                // getString.
                processData(metaData, i, rs, session, row, (typeName, index) -> row.add(text(rs, index)));
            }
            dbData.addRow(row);
            // Cancellation is checked after each row, so the rows already read are kept and the
            // paused result set stays open.
            if (isCancelled(executionId)) {
                dbData.setPause(true);
                break;
            }
        }
    }

    /** Hive's complex types (array, map, struct) as the text the driver gives them. */
    private static String text(ResultSet rs, int index) {
        try {
            return rs.getString(index);
        } catch (SQLException e) {
            // Wrapped because the callback cannot throw a checked exception; the message and cause
            // are kept.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs the statement once per parameter list; Hive's driver has no batches. */
    @Override
    public Result<DbData> executeBatch(String sessionId, SqlWrapper sqlWrapper, List<List<Object>> params) {
        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        String executionId = sqlWrapper.getExecutionId();
        long start = System.currentTimeMillis();
        // The SQL is prepared as given, without the semicolon trimming done in execute.
        try (PreparedStatement stmt = conn.prepareStatement(sqlWrapper.getSql())) {
            registerStatement(executionId, stmt);
            int count = 0;
            for (List<Object> row : params) {
                for (int i = 0; i < row.size(); i++) {
                    processInParam(sqlWrapper, i, conn, stmt, row.get(i));
                }
                stmt.execute();
                // Negative update counts, such as -1 when a statement returns rows, add nothing.
                // Three single-row inserts give 3.
                count += Math.max(stmt.getUpdateCount(), 0);
            }
            DbData dbData = new DbData();
            dbData.setUpdateCount(count);
            dbData.setDuration(System.currentTimeMillis() - start);
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException | IOException e) {
            log.error("Batch execution failed", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        } finally {
            unregisterStatement(executionId);
        }
    }

    @Override
    public Result<DbData> loadMoreData(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        ResultSet rs = session.getResultSet(rsId);
        if (rs == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidResultSet"));
        }
        // The execution id saved with the result set is registered again, so the cancel check
        // applies to this page too.
        String executionId = session.getExecutionId(rsId);
        registerResultSet(executionId, rs);
        try {
            DbData dbData = new DbData();
            dbData.setResultSet(true);
            readPage(session, rs, dbData, executionId);
            // Same rule as execute: a full or paused page keeps the rsId, and a short one closes
            // the result set and its statement through closeResultSet.
            if (dbData.isPause() || dbData.getRows().size() >= PAGE_SIZE) {
                dbData.setRsId(rsId);
            } else {
                closeResultSet(sessionId, rsId);
                unregisterResultSet(executionId);
            }
            return ResultGenerator.genOkResult(dbData);
        } catch (SQLException | IOException e) {
            log.error("Failed to load more data", e);
            return ResultGenerator.genFailedResult(e.getMessage());
        }
    }

    @Override
    public Result<Void> closeResultSet(String sessionId, String rsId) {
        Session session = sessionMap.get(sessionId);
        // An unknown session or result id does nothing and still answers success. Removing the
        // entry first means a second close finds nothing.
        ResultSet rs = session == null ? null : session.removeResultSet(rsId);
        try {
            if (rs != null) {
                // The statement is fetched before the result set closes, then closed too, since
                // execute left both open.
                Statement stmt = rs.getStatement();
                rs.close();
                if (stmt != null) {
                    stmt.close();
                }
            }
        } catch (SQLException e) {
            log.error("Failed to close the result set", e);
        }
        return ResultGenerator.genOkResult();
    }

    @Override
    public Result<InputStream> getDataInputStream(String sessionId, String blobId) {
        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        // Binary values longer than the preview were parked in the session when they were read.
        InputStream stream = session.getStream(blobId);
        if (stream == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidBlob"));
        }
        try {
            // reset is called before the stream is handed out; an IOException from it becomes a
            // failed result with the message filled in.
            stream.reset();
            return ResultGenerator.genOkResult(stream);
        } catch (IOException e) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
        }
    }

    /** The plan of EXPLAIN, one line per row. */
    @Override
    public Result<ExplainData> explain(String sessionId, SqlWrapper sqlWrapper) {
        return read(sessionId, conn -> {
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("EXPLAIN " + sqlWrapper.getSql().strip().replaceAll(";$", ""))) {
                ExplainData explainData = new ExplainData();
                // The inherited buildExplainPlainText turns the plan rows into text; statement and
                // result set close when the block ends.
                explainData.setPlainText(buildExplainPlainText(rs));
                return explainData;
            }
        });
    }
}

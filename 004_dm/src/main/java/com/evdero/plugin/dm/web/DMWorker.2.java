package com.evdero.plugin.dm.web;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbColumn;
import com.evdero.common.dto.DbObject;
import com.evdero.common.dto.DbTable;
import com.evdero.common.dto.DbTableOrView;
import com.evdero.common.dto.DbTrigger;
import com.evdero.common.dto.DbView;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.IndexComparator;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DMWorker extends AbstractWorker {

	/**
	 * The flag is keyed by session id. It picks DBA_* over ALL_* dictionary views in every query
	 * of this worker.
	 */
	private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();

    public Result<List<DbTable>> getTables(String sessionId, String schemaName) {

        Connection conn = getConnection(sessionId);
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // A session with no recorded entry counts as non-DBA and reads the ALL_* dictionary views.
        // These list only objects the connected user can see.
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;

        // single quotes in names are doubled so they stay inside the SQL literal
        String sql = """
                select
                    t.TABLE_NAME, t.OWNER, t.NUM_ROWS, t.LAST_ANALYZED, c.COMMENTS
                from %s t
                    left join %s c on t.OWNER = c.OWNER and t.TABLE_NAME = c.TABLE_NAME
                where t.OWNER = '%s'
                """.formatted(
                        isDBA ? "DBA_TABLES" : "ALL_TABLES",
                        isDBA ? "DBA_TAB_COMMENTS" : "ALL_TAB_COMMENTS",
                        String.valueOf(schemaName).replace("'", "''")
                );

        // If a column read fails, the partly filled table is still added to the list.
        List<DbTable> tableList = DbUtil.queryForList(conn, sql, resultSet -> {
            DbTable table = new DbTable();
            try {
                table.setSchemaName(resultSet.getString("OWNER"));
                table.setName(resultSet.getString("TABLE_NAME"));
                // NUM_ROWS is null until statistics are gathered. getLong maps SQL null to 0, so
                // an unanalyzed table reports 0 rows.
                table.setRowCount(resultSet.getLong("NUM_ROWS"));
                table.setLastAnalyzed(resultSet.getTimestamp("LAST_ANALYZED"));
                table.setComment(resultSet.getString("COMMENTS"));
            } catch (SQLException e) {
                log.error("Failed to get table list", e);
            }
            return table;
        });

        return ResultGenerator.genOkResult(tableList);
    }

    public Result<? extends DbTableOrView> getTableAndView(String sessionId, String schemaName, String objectName) {

        Session session = sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        Connection conn = session.getConnection();
        if (conn == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }

        // With no schema, the name is first tried as a synonym. A match replaces both schema and
        // object with the synonym's target, so every later query reads the underlying object.
        if (schemaName == null || schemaName.isBlank()) {
            boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
            String sql = """
                    select TABLE_OWNER, TABLE_NAME
                    from %s
                    where SYNONYM_NAME = '%s'
                    """.formatted(isDBA ? "DBA_SYNONYMS" : "ALL_SYNONYMS",
                            String.valueOf(objectName).replace("'", "''"));
            DbObject dbObject = DbUtil.queryForObject(conn, sql, resultSet -> {
                DbObject object = new DbObject();
                try {
                    object.setSchemaName(resultSet.getString("TABLE_OWNER"));
                    object.setObjectName(resultSet.getString("TABLE_NAME"));
                } catch (SQLException e) {
                    log.error("Failed to get table or view", e);
                }
                return object;
            });
            // Without a synonym match both values stay as given. The owner filters below are then
            // skipped, and the name may match in several schemas.
            if (dbObject != null) {
                schemaName = dbObject.getSchemaName();
                objectName = dbObject.getObjectName();
            }
        }

        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // first query for columns
        List<DbColumn> allColumns = getColumns(schemaName, objectName, conn, isDBA);
        // An empty column list means no table or view of that name is visible, so this check
        // covers both branches below.
        if (allColumns.isEmpty()) {
            // table not found
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableNotFound").formatted(objectName));
        }

        // The quoted lowercase alias lets getString("interval") find this column. The "where 1 =
        // 1" lets the owner and name conditions below be appended with "and".
        String sql = """
                select
                    s.object_id,
                    t.owner, t.table_name, t.tablespace_name,
                    t.initial_extent, t.next_extent, t.min_extents, t.max_extents,
                    t.logging, t.backed_up, t.num_rows, t.last_analyzed, c.comments,
                    p.partitioning_type, p.subpartitioning_type, NULL as "interval"
                from %s t
                    inner join %s s on t.owner = s.owner and t.table_name = s.object_name and s.object_type = 'TABLE'
                    left join %s c on t.owner = c.owner and t.table_name = c.table_name
                    left join %s p on t.owner = p.owner and t.table_name = p.table_name
                where 1 = 1
                """.formatted(
                        isDBA ? "dba_tables" : "all_tables",
                        isDBA ? "dba_objects" : "all_objects",
                        isDBA ? "dba_tab_comments" : "all_tab_comments",
                        isDBA ? "dba_part_tables" : "all_part_tables"
                    );

        // The owner condition is added only when a schema is known. Otherwise several schemas can
        // match, which is handled after the query.
        if (schemaName != null && !schemaName.isBlank()) {
            sql += " and t.owner = '%s'".formatted(schemaName.replace("'", "''"));
        }
        sql += " and t.table_name = '%s'".formatted(String.valueOf(objectName).replace("'", "''"));

        List<DbTable> tableList = DbUtil.queryForList(conn, sql, resultSet -> {
            DbTable table = new DbTable();
            try {
                table.setObjectId(resultSet.getInt("object_id"));
                table.setSchemaName(resultSet.getString("owner"));
                table.setName(resultSet.getString("table_name"));
                table.setTablespace(resultSet.getString("tablespace_name"));
                table.setInitialExtent(resultSet.getInt("initial_extent"));
                table.setNextExtent(resultSet.getInt("next_extent"));
                table.setMinExtents(resultSet.getInt("min_extents"));
                table.setMaxExtents(resultSet.getInt("max_extents"));
                // Only "YES" counts as logging. Every backed_up value except "N", null included,
                // counts as backed up.
                table.setLogging("YES".equals(resultSet.getString("logging")));
                table.setBackedUp(!"N".equals(resultSet.getString("backed_up")));
                table.setRowCount(resultSet.getLong("num_rows"));
                table.setLastAnalyzed(resultSet.getTimestamp("last_analyzed"));
                table.setComment(resultSet.getString("comments"));
                table.setPartitionType(resultSet.getString("partitioning_type"));
                table.setSubPartitionType(resultSet.getString("subpartitioning_type"));
                table.setInterval(resultSet.getString("interval"));
            } catch (SQLException e) {
                log.error("Failed to get table detail", e);
            }
            return table;
        });

        if (!tableList.isEmpty()) {
            // table
            DbTable dbTable;
            if (tableList.size() > 1) {
                // use default schema firstly
                String defaultSchemaName = session.getDbCfg().getDbUser();
                // A row owned by the session's configured database user sorts ahead of any other,
                // so that schema is chosen when the same name exists in several visible schemas.
                dbTable = tableList.stream().sorted((t1, t2) -> {
                                if (t1.getSchemaName().equals(defaultSchemaName)) {
                                    return -1;
                                }
                                return 1;
                            }).findFirst().get();
            } else {
                dbTable = tableList.get(0);
            }
            // Fixing the schema to the chosen table keeps the constraint, index, trigger and
            // partition lookups to one owner.
            if (Objects.isNull(schemaName) || schemaName.isBlank()) {
                schemaName = dbTable.getSchemaName();
            }

            // set columns
            List<DbColumn> columns = allColumns.stream()
                    .filter(column -> column.getSchemaName().equals(dbTable.getSchemaName()))
                    .filter(column -> !column.isHidden())
                    .collect(Collectors.toList());
            dbTable.getColumns().addAll(columns);

            // then query for constraints
            List<String> filteredChecks = allColumns.stream()
                    .map(DbColumn::getName)
                    .map(columnName -> "\"" + columnName + "\" IS NOT NULL")
                    .collect(Collectors.toList());
            List<DbTable.Constraint> constraints = getConstrants(schemaName, objectName, conn, filteredChecks, allColumns, isDBA);
            DbTable.Constraint primaryKey = constraints.stream()
                    .filter(constraint -> "P".equalsIgnoreCase(constraint.getType()))
                    .findFirst().orElse(null);
            dbTable.getConstraints().addAll(constraints);

            // then query for indices
            sql = """
                    select
                        s.object_id, ind.owner, ind.table_name, ind.status,
                        ind.index_name, ind.index_type, ind.uniqueness, col.column_name
                    from %s ind
                        inner join %s s on ind.owner = s.owner and ind.index_name = s.object_name and s.object_type = 'INDEX'
                        inner join %s col on ind.owner = col.index_owner
                            and ind.index_name = col.index_name
                    where ind.table_owner = '%s' and ind.table_name = '%s'
                    """.formatted(
                        isDBA ? "dba_indexes" : "all_indexes",
                        isDBA ? "dba_objects" : "all_objects",
                        isDBA ? "dba_ind_columns" : "all_ind_columns",
                        String.valueOf(schemaName).replace("'", "''"),
                        String.valueOf(objectName).replace("'", "''")
                    );
            List<Map<String, String>> indexRows = DbUtil.queryForList(conn, sql, resultSet -> {
                Map<String, String> row = new HashMap<>();
                try {
                    row.put("object_id", resultSet.getString("object_id"));
                    row.put("owner", resultSet.getString("owner"));
                    row.put("table_name", resultSet.getString("table_name"));
                    row.put("status", resultSet.getString("status"));
                    row.put("index_name", resultSet.getString("index_name"));
                    row.put("index_type", resultSet.getString("index_type"));
                    row.put("uniqueness", resultSet.getString("uniqueness"));
                    String columnName = resultSet.getString("column_name");
                    // For a virtual column, the column's value replaces its name, so an index on
                    // an expression shows the expression.
                    for (DbColumn column : allColumns) {
                        if (column.getName().equals(columnName)) {
                            if (column.isVirtual()) {
                                columnName = column.getValue();
                            }
                            break;
                        }
                    }
                    row.put("column_name", columnName);
                    return row;
                } catch (SQLException e) {
                    log.error("Failed to get table indexes", e);
                }
                return row;
            });

            // Index rows come one per indexed column and are grouped by the Index built for each
            // row. They collapse into one entry per index only if Index equality covers the fields
            // set here.
            List<DbTable.Index> indices = indexRows.stream()
                    .collect(Collectors.groupingBy(
                            row -> {
                                DbTable.Index index = new DbTable.Index();
                                // A null object_id makes parseInt throw, which aborts the whole
                                // index stream.
                                index.setObjectId(Integer.parseInt(row.get("object_id")));
                                index.setIndexName(row.get("index_name"));
                                index.setTableName(row.get("table_name"));
                                index.setSchemaName(row.get("owner"));
                                index.setStatus("VALID".equals(row.get("status")));
                                if (constraints.stream().anyMatch(con ->
                                        index.getSchemaName().equals(con.getIndexSchema())
                                                && index.getIndexName().equals(con.getIndexName())
                                )) {
                                    index.setConstraint(true);
                                }
                                index.setUnique("UNIQUE".equals(row.get("uniqueness")));
                                String indexType = row.get("index_type");
                                // Uniqueness takes precedence over the stored type. Otherwise a
                                // type containing BITMAP or NORMAL is reduced to that word, so
                                // "FUNCTION-BASED NORMAL" becomes NORMAL.
                                if ("UNIQUE".equals(row.get("uniqueness"))) {
                                    index.setType("UNIQUE");
                                } else {
                                    if (indexType.contains("BITMAP")) {
                                        index.setType("BITMAP");
                                    } else if (indexType.contains("NORMAL")) {
                                        index.setType("NORMAL");
                                    } else {
                                        index.setType(indexType);
                                    }
                                }
                                return index;
                            },
                            Collectors.mapping(
                                    row -> row.get("column_name"),
                                    Collectors.filtering(Objects::nonNull, Collectors.toList())
                            )
                    ))
                    .entrySet().stream()
                    .map(entry -> {
                        DbTable.Index index = entry.getKey();
                        List<String> columnNames = entry.getValue();
                        index.setColumnNames(columnNames);
                        // The primary key's condition becomes its index's column list. For
                        // example, columns ID and CODE give "ID, CODE". This works only when the
                        // constraint and the index share a name.
                        if (primaryKey != null) {
                            if (index.getIndexName().equals(primaryKey.getName())) {
                                primaryKey.setCondition(String.join(", ", columnNames));
                                index.setPrimaryIndex(true);
                            }
                        }
                        return index;
                    })
                    .sorted(new IndexComparator())
                    .collect(Collectors.toCollection(ArrayList::new));
            dbTable.getIndices().addAll(indices);

            // and triggers
            try {
                // The trigger_type and description columns are selected as NULL so the mapper's
                // column names exist in the result.
                sql = """
                        select
                            s.object_id, tri.owner,
                            tri.trigger_name, NULL as "trigger_type", tri.triggering_event, tri.status, NULL as "description"
                        from %s tri
                            inner join %s s on tri.owner = s.owner and tri.trigger_name = s.object_name and s.object_type = 'TRIGGER'
                        where tri.table_owner = '%s' and tri.table_name = '%s' and tri.base_object_type = 'TABLE'
                        """.formatted(
                                isDBA ? "dba_triggers" : "all_triggers",
                                isDBA ? "dba_objects" : "all_objects",
                                String.valueOf(schemaName).replace("'", "''"),
                                String.valueOf(objectName).replace("'", "''")
                        );
                List<DbTrigger> triggers = DbUtil.queryForList(conn, sql, resultSet -> {
                    DbTrigger trigger = new DbTrigger();
                    try {
                        trigger.setObjectId(resultSet.getInt("object_id"));
                        trigger.setSchemaName(resultSet.getString("owner"));
                        trigger.setName(resultSet.getString("trigger_name"));
                        trigger.setType(resultSet.getString("trigger_type"));
                        trigger.setEvent(resultSet.getString("triggering_event"));
                        trigger.setStatus("ENABLED".equals(resultSet.getString("status")));
                        trigger.setDescription(resultSet.getString("description"));
                    } catch (SQLException e) {
                        log.error("Failed to get table triggers", e);
                    }
                    return trigger;
                });
                dbTable.getTriggers().addAll(triggers);
            } catch (Exception err) {
                log.debug("Failed to get triggers for table {}: {}", objectName, err.getMessage());
            }

            String partitioningType = dbTable.getPartitionType();
            String subPartitioningType = dbTable.getSubPartitionType();
            if (partitioningType != null && !partitioningType.isBlank()) {
                List<DbTable.Partition> partitions = getPartitions(
                        schemaName, objectName, conn, partitioningType, subPartitioningType, isDBA);
                if (!partitions.isEmpty()) {
                    // The partition columns are read from the first partition only.
                    DbTable.Partition firstPartition = partitions.getFirst();
                    dbTable.setPartitionColumns(firstPartition.getPartitionColumns());
                }
                dbTable.getPartitions().addAll(partitions);
            }

            return ResultGenerator.genOkResult(dbTable);
        } else {
            // view
            sql = """
                    select
                        s.object_id,
                        v.owner, v.view_name, v.text
                    from %s v
                        inner join %s s on v.owner = s.owner and v.view_name = s.object_name and s.object_type = 'VIEW'
                    where 1 = 1
                    """.formatted(
                            isDBA ? "dba_views" : "all_views",
                            isDBA ? "dba_objects" : "all_objects"
                        );
            if (schemaName != null && !schemaName.isBlank()) {
                sql += " and v.owner = '%s'".formatted(schemaName.replace("'", "''"));
            }
            sql += " and v.view_name = '%s'".formatted(String.valueOf(objectName).replace("'", "''"));

            List<DbView> dbViewList = DbUtil.queryForList(conn, sql, resultSet -> {
                DbView view = new DbView();
                try {
                    view.setObjectId(resultSet.getInt("object_id"));
                    view.setSchemaName(resultSet.getString("owner"));
                    view.setName(resultSet.getString("view_name"));
                    view.setDefinition(resultSet.getString("text"));
                } catch (SQLException e) {
                    log.error("Failed to get view detail", e);
                }
                return view;
            });

            // The name matched neither a table nor a view visible to this session.
            if (dbViewList.isEmpty()) {
                return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("TableOrViewNotFound").formatted(objectName));
            }

            DbView dbView;
            if (dbViewList.size() > 1) {
                // use default schema firstly
                String defaultSchemaName = session.getDbCfg().getDbUser();
                dbView = dbViewList.stream().sorted((v1, v2) -> {
                    if (v1.getSchemaName().equals(defaultSchemaName)) {
                        return -1;
                    }
                    return 1;
                }).findFirst().get();
            } else {
                dbView = dbViewList.get(0);
            }
            // set columns
            List<DbColumn> columns = allColumns.stream()
                    .filter(column -> column.getSchemaName().equals(dbView.getSchemaName()))
                    .filter(column -> !column.isHidden())
                    .collect(Collectors.toList());
            dbView.getColumns().addAll(columns);

            return ResultGenerator.genOkResult(dbView);
        }
    }

}

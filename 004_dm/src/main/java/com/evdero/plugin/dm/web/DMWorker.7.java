package com.evdero.plugin.dm.web;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.DbData;
import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.common.utils.StringUtils;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbmsOutputCollector;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

/**
 * This class is used to handle DM DB.
 */
@Slf4j
public class DMWorker extends AbstractWorker {

	public Result<DbData> executeBatch(String sessionId, SqlWrapper sqlWrapper, List<List<Object>> paramGroup) {
		Session session = sessionMap.get(sessionId);
		if (session == null) {
			return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
		}
		Connection conn = getConnection(sessionId);
		if (conn == null) {
			return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
		}

		String sql = sqlWrapper.getSql().trim();
		sqlWrapper.setSql(sql);
		// Strips only one terminator, so a trailing "END;" followed by "/" keeps its semicolon.
		// The wrapper keeps the trimmed text with its terminator.
		if (sql.endsWith("/")) {
			sql = sql.substring(0, sql.length() - 1);
		} else if (sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1);
		}

		log.info("SQL for executeBatch: {}", sql);
		log.info("Param Group Count: {}", paramGroup.size());
		String executionId = sqlWrapper.getExecutionId();

		// 检查是否是 PL/SQL 块，如果是则启用 DBMS_OUTPUT
		String sqlUpper = sql.trim().toUpperCase();
		// Only text starting with BEGIN or DECLARE counts as a block, so anything before the
		// keyword disables output capture.
		boolean isPLSQL = sqlUpper.startsWith("BEGIN") || sqlUpper.startsWith("DECLARE");
		if (isPLSQL) {
			try {
				// A failure to enable output is only logged and the batch still runs.
				DbmsOutputCollector.enable(conn, 1000000);
			} catch (SQLException e) {
				log.warn("Failed to enable DBMS_OUTPUT for batch: {}", e.getMessage());
			}
		}

		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			registerStatement(executionId, pstmt);
			long t1 = System.currentTimeMillis();
			for (List<Object> params : paramGroup) {
				for (int i = 0; i < params.size(); i++) {
					try {
						processInParam(sqlWrapper, i, conn, pstmt, params.get(i));
					} catch (Exception e) {
						log.error("Failed to set parameter", e);
						return ResultGenerator.genFailedResult(e.getMessage());
					}
				}
				pstmt.addBatch();
			}
			int[] updateCounts = pstmt.executeBatch();
			// 用数组的总和作为updateCount
			int updateCount = IntStream.of(updateCounts).sum();
			DbData dbData = new DbData();

			// Drivers may report each batch entry as SUCCESS_NO_INFO (-2), making the sum
			// negative. Three groups then give -6, so the group count of 3 is reported instead.
			if (updateCount < 0) {
				dbData.setUpdateCount(paramGroup.size());
			} else {
				dbData.setUpdateCount(updateCount);
			}

			// 如果是 PL/SQL 块，捕获 DBMS_OUTPUT
			if (isPLSQL) {
				try {
					List<String> output = DbmsOutputCollector.fetchAll(conn);
					if (output != null && !output.isEmpty()) {
						dbData.setDbmsOutput(output);
						log.debug("Captured {} lines of DBMS_OUTPUT from batch", output.size());
					}
				} catch (SQLException e) {
					log.warn("Failed to fetch DBMS_OUTPUT from batch: {}", e.getMessage());
				} finally {
					try {
						DbmsOutputCollector.disable(conn);
					} catch (SQLException e) {
						log.warn("Failed to disable DBMS_OUTPUT after batch: {}", e.getMessage());
					}
				}
			}

			// This tests the raw sum, not the adjusted count, so a batch reported only as -2
			// entries stays uncommitted even with auto-commit on.
			if (sqlWrapper.isAutoCommit() && updateCount > 0) {
				conn.commit();
				dbData.setUncommitted(false);
			} else {
				dbData.setUncommitted(true);
			}

			long t2 = System.currentTimeMillis();
			log.info("SQL execution time: {}ms", (t2 - t1));
			dbData.setDuration(t2 - t1);

			memo.saveHistory(sessionId, session.getDbCfg().getDbIdentifier(), sql, t1, dbData.getDuration());

			unregisterStatement(executionId);

			return ResultGenerator.genOkResult(dbData);
		} catch (SQLException e) {
			log.error("SQLState: {}\nError Code: {}\nMessage: {}\n", e.getSQLState(), e.getErrorCode(), e.getMessage());

			DbData dbData = new DbData();
			dbData.setSqlState(e.getSQLState());
			dbData.setErrorCode(e.getErrorCode());

			// 如果是 PL/SQL 块，捕获 DBMS_OUTPUT
			if (isPLSQL) {
				try {
					List<String> output = DbmsOutputCollector.fetchAll(conn);
					if (output != null && !output.isEmpty()) {
						dbData.setDbmsOutput(output);
					}
				} catch (SQLException ex) {
					log.warn("Failed to fetch DBMS_OUTPUT after batch error: {}", ex.getMessage());
				} finally {
					try {
						DbmsOutputCollector.disable(conn);
					} catch (SQLException ex) {
						log.warn("Failed to disable DBMS_OUTPUT after batch error: {}", ex.getMessage());
					}
				}
			}

			Throwable cause = e.getCause();
			try {
				// The class is looked up by name so the Oracle driver is not needed at compile
				// time. When it is absent, the lookup throws and only the position is lost.
				Class<?> clazz = Class.forName("oracle.jdbc.OracleDatabaseException");
				if (clazz.isInstance(cause)) {
					Method getErrors = clazz.getMethod("getErrorPosition");
					int errorPosition = (int) getErrors.invoke(cause);
					dbData.setErrorPosition(errorPosition);
				}
			} catch (Exception ex) {
				log.error("Failed to get error position", ex);
			}
			unregisterStatement(executionId);
			return ResultGenerator.genFailedResult(e.getMessage(), dbData);
		}
	}

	/**
	 * Returns the next page of at most 50 rows from a result set kept in the session, along with
	 * column metadata.
	 */
	public Result<DbData> loadMoreData(String sessionId, String rsId) {
		Session session = sessionMap.get(sessionId);
		if (session == null) {
			return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
		}

		Connection conn = session.getConnection();
		if (conn == null) {
			return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("ConnectionInvalid"));
		}

		ResultSet rs = session.getResultSet(rsId);
		if (rs == null) {
			return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("InvalidResult"));
		}

		String executionId = session.getExecutionId(rsId);
		registerResultSet(executionId, rs);

		try {
			DbData dbData = new DbData();

			long t1 = System.currentTimeMillis();
			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();
			for (int i = 1; i <= columnCount; i++) {
				DbData.Column column = new DbData.Column();
				column.setTableName(metaData.getTableName(i));
				column.setName(metaData.getColumnName(i));
				// JDBC columns are 1-based while DbData indexes are 0-based.
				column.setIndex(i - 1);
				column.setLabel(metaData.getColumnLabel(i));
				column.setTypeName(metaData.getColumnTypeName(i));
				column.setType(metaData.getColumnType(i));
				column.setLength(metaData.getPrecision(i));
				column.setScale(metaData.getScale(i));
				dbData.addColumn(column);
			}

			while (rs.next()) {
				// 检查取消标志
				if (isCancelled(executionId)) {
					dbData.setPause(true);
					log.info("Execution cancelled, breaking loop for execution ID: {}", executionId);
					break;
				}
				
				DbData.Row row = new DbData.Row();
				for (int i = 1; i <= columnCount; i++) {
					processData(metaData, i, rs, session, row, (typeName, index) ->
						processSelfData(typeName, index, rs, row, metaData));
				}
				dbData.addRow(row);

				if (dbData.getRows().size() >= 50) {
					break;
				}
			}

			// This is true only after next() has returned false. If exactly 50 rows remained, this
			// call keeps rsId and the following call returns no rows and closes the set.
			if (rs.isAfterLast()) {
				dbData.setRsId(null);
				session.removeResultSet(rsId).close();
				unregisterResultSet(executionId);
			} else {
				dbData.setRsId(rsId);
			}

			long t2 = System.currentTimeMillis();
			log.info("SQL execution time: {}ms", (t2 - t1));
			dbData.setDuration(t2 - t1);

			// A full page of 50 rows keeps the result set in the session but stops tracking it for
			// cancellation until the next call registers it again.
			if (dbData.getRows().size() >= 50) {
				unregisterResultSet(executionId);
			}
			return ResultGenerator.genOkResult(dbData);
		} catch (SQLException e) {
			log.error("SQL execution failed", e);
			unregisterResultSet(executionId);
			return ResultGenerator.genFailedResult(e.getMessage());
		} catch (IOException e) {
			log.error("Failed to process input stream", e);
			unregisterResultSet(executionId);
			return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("GetInputStreamFailed").formatted(e.getMessage()));
		}
	}

	@Override
	protected void processData(ResultSetMetaData metaData, int i, ResultSet rs, Session session, DbData.Row row,
			BiConsumer<String, Integer> consumer) throws SQLException, IOException{
		int columnType = metaData.getColumnType(i);
		// ARRAY columns bypass the base handling so nested values become DbData tables.
		if (columnType == Types.ARRAY) {
			Object value = rs.getObject(i);
			row.add(convertNestedValue(value));
			return;
		}

		super.processData(metaData, i, rs, session, row, consumer);
	}

	private void processSelfData(String columnTypeName, Integer index, ResultSet rs, DbData.Row row, ResultSetMetaData metaData) {
		try {
			Object value = rs.getObject(index);
			row.add(convertNestedValue(value));
		} catch (SQLException e) {
			log.error("Failed to get column value", e);
		}
	}

	/**
	 * Recurses through arrays and structs at any depth. A conversion failure leaves the raw driver
	 * object in place.
	 */
	private Object convertNestedValue(Object value) {
		if (value == null) {
			return null;
		}

		try {
			if (value instanceof Array) {
				return arrayToDbData((Array) value);
			}
			if (value instanceof Struct) {
				return structToDbData((Struct) value);
			}
			return value;
		} catch (SQLException e) {
			log.error("Failed to convert nested value", e);
			return value;
		}
	}

	/**
	 * Converts a SQL array into a nested table, recursing into elements. Without a result set, or
	 * when its metadata is unsupported, it falls back to converting the plain Java array.
	 */
	private DbData arrayToDbData(Array array) throws SQLException {
		DbData nestedData = new DbData();

		ResultSet nestedRs = array.getResultSet();
		if (nestedRs == null) {
			return arrayValueToDbData(array.getArray());
		}

		try (ResultSet rs = nestedRs) {
			ResultSetMetaData nestedMeta;
			try {
				nestedMeta = rs.getMetaData();
			} catch (SQLException e) {
				// An error matching this check, by code or message text, falls back to the array
				// value. Any other metadata error propagates.
				if (isUnsupportedArrayMetaData(e)) {
					log.warn("Nested array ResultSet metadata is unsupported, fallback to array value conversion: {}", e.getMessage());
					return arrayValueToDbData(array.getArray());
				}
				throw e;
			}
			int nestedColumnCount = nestedMeta.getColumnCount();

			for (int i = 1; i <= nestedColumnCount; i++) {
				DbData.Column nestedColumn = new DbData.Column();
				String columnName = nestedMeta.getColumnLabel(i);
				if (StringUtils.isBlank(columnName)) {
					// Blank labels get a positional name so every nested column stays addressable.
					columnName = "COLUMN_" + i;
				}
				nestedColumn.setName(columnName);
				nestedColumn.setLabel(columnName);
				nestedColumn.setIndex(i - 1);
				nestedColumn.setType(nestedMeta.getColumnType(i));
				nestedColumn.setTypeName(nestedMeta.getColumnTypeName(i));
				nestedColumn.setLength(nestedMeta.getPrecision(i));
				nestedColumn.setScale(nestedMeta.getScale(i));
				nestedData.addColumn(nestedColumn);
			}

			while (rs.next()) {
				DbData.Row nestedRow = new DbData.Row();
				for (int i = 1; i <= nestedColumnCount; i++) {
					nestedRow.add(convertNestedValue(rs.getObject(i)));
				}
				nestedData.addRow(nestedRow);
			}
		} finally {
			try {
				// Runs on the fallback return inside the try as well as after normal reading.
				array.free();
			} catch (SQLException e) {
				log.debug("Failed to free nested array", e);
			}
		}

		return nestedData;
	}

	private boolean isUnsupportedArrayMetaData(SQLException e) {
		return e.getErrorCode() == 17023 || e.getMessage().toUpperCase(Locale.ROOT).contains("ORA-17023");
	}

	private DbData arrayValueToDbData(Object arrayValue) {
		DbData nestedData = new DbData();
		// A null or non-array value yields a DbData with no columns.
		if (arrayValue == null || !arrayValue.getClass().isArray()) {
			return nestedData;
		}

		int length = java.lang.reflect.Array.getLength(arrayValue);
		List<Object> convertedValues = new ArrayList<>(length);
		Object firstNonNull = null;
		for (int i = 0; i < length; i++) {
			Object element = java.lang.reflect.Array.get(arrayValue, i);
			Object convertedValue = convertNestedValue(element);
			convertedValues.add(convertedValue);
			if (firstNonNull == null && convertedValue != null) {
				firstNonNull = convertedValue;
			}
		}

		// Arrays of structs collapse into one table here before the INDEX/VALUE fallback is built.
		DbData flattenedNestedData = tryFlattenDbDataArray(convertedValues);
		if (flattenedNestedData != null) {
			return flattenedNestedData;
		}

		DbData.Column indexColumn = new DbData.Column();
		indexColumn.setName("INDEX");
		indexColumn.setLabel("INDEX");
		indexColumn.setIndex(0);
		indexColumn.setType(Types.NUMERIC);
		indexColumn.setTypeName("NUMBER");
		nestedData.addColumn(indexColumn);

		DbData.Column valueColumn = new DbData.Column();
		valueColumn.setName("VALUE");
		valueColumn.setLabel("VALUE");
		valueColumn.setIndex(1);
		// The VALUE type comes from the first non-null element. For [null, 5, 7] it is taken from
		// 5, and an all-null array passes null.
		valueColumn.setType(resolveSqlType(firstNonNull));
		valueColumn.setTypeName(resolveSqlTypeName(firstNonNull));
		nestedData.addColumn(valueColumn);

		for (int i = 0; i < length; i++) {
			DbData.Row row = new DbData.Row();
			// INDEX is 1-based, so {"a","b"} gives rows (1, "a") and (2, "b").
			row.add(i + 1);
			row.add(convertedValues.get(i));
			nestedData.addRow(row);
		}

		return nestedData;
	}

	/**
	 * Flattens only when every non-null element is a one-row DbData with the same columns as the
	 * first. Three such rows of (ID, NAME) become one three-row table. Null elements become
	 * all-null rows, and an all-null list is not flattened.
	 */
	private DbData tryFlattenDbDataArray(List<Object> values) {
		DbData template = null;
		for (Object value : values) {
			if (value == null) {
				continue;
			}
			if (value instanceof DbData dbData && dbData.getRows().size() == 1) {
				if (template == null) {
					template = dbData;
					continue;
				}
				if (!hasSameColumns(template, dbData)) {
					return null;
				}
			} else {
				return null;
			}
		}

		if (template == null) {
			return null;
		}

		DbData flattened = new DbData();
		for (DbData.Column templateColumn : template.getColumns()) {
			DbData.Column column = new DbData.Column();
			column.setName(templateColumn.getName());
			column.setLabel(templateColumn.getLabel());
			column.setIndex(templateColumn.getIndex());
			column.setType(templateColumn.getType());
			column.setTypeName(templateColumn.getTypeName());
			column.setLength(templateColumn.getLength());
			column.setScale(templateColumn.getScale());
			flattened.addColumn(column);
		}

		for (Object value : values) {
			DbData.Row row = new DbData.Row();
			if (value instanceof DbData dbData && !dbData.getRows().isEmpty()) {
				DbData.Row sourceRow = dbData.getRows().get(0);
				for (int i = 0; i < template.getColumns().size(); i++) {
					row.add(sourceRow.get(i));
				}
			} else {
				for (int i = 0; i < template.getColumns().size(); i++) {
					row.add(null);
				}
			}
			flattened.addRow(row);
		}

		return flattened;
	}

	/**
	 * Columns match by position on name and type only; label, length and scale may differ.
	 */
	private boolean hasSameColumns(DbData left, DbData right) {
		if (left.getColumns().size() != right.getColumns().size()) {
			return false;
		}

		for (int i = 0; i < left.getColumns().size(); i++) {
			DbData.Column leftColumn = left.getColumns().get(i);
			DbData.Column rightColumn = right.getColumns().get(i);
			if (!Objects.equals(leftColumn.getName(), rightColumn.getName())) {
				return false;
			}
			if (leftColumn.getType() != rightColumn.getType()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Produces a single-row table with one column per attribute. If the driver returns no
	 * attributes, the result has no columns and no rows.
	 */
	private DbData structToDbData(Struct struct) throws SQLException {
		DbData nestedData = new DbData();
		DbData.Row nestedRow = new DbData.Row();

		Object[] attributes = struct.getAttributes();
		if (attributes == null) {
			return nestedData;
		}

		List<DbData.Column> metadataColumns = resolveStructColumns(struct, attributes.length);

		for (int i = 0; i < attributes.length; i++) {
			Object attribute = attributes[i];
			DbData.Column nestedColumn;
			// Attributes without metadata get synthetic ATTR_n columns typed from their value.
			if (i < metadataColumns.size()) {
				nestedColumn = metadataColumns.get(i);
			} else {
				nestedColumn = new DbData.Column();
				nestedColumn.setName("ATTR_" + (i + 1));
				nestedColumn.setLabel("ATTR_" + (i + 1));
				nestedColumn.setIndex(i);
				nestedColumn.setType(resolveSqlType(attribute));
				nestedColumn.setTypeName(resolveSqlTypeName(attribute));
			}
			nestedData.addColumn(nestedColumn);
			nestedRow.add(convertNestedValue(attribute));
		}

		nestedData.addRow(nestedRow);
		return nestedData;
	}

	/**
	 * The descriptor is reached through reflection on the driver's struct class. Any missing
	 * method, null or SQL error yields an empty list, and the caller then names every attribute
	 * ATTR_n.
	 */
	private List<DbData.Column> resolveStructColumns(Struct struct, int attributeCount) {
		List<DbData.Column> columns = new ArrayList<>();
		try {
			Method getDescriptor = struct.getClass().getMethod("getDescriptor");
			Object descriptor = getDescriptor.invoke(struct);
			if (descriptor == null) {
				return columns;
			}

			Method getMetaData = descriptor.getClass().getMethod("getMetaData");
			Object metaDataObj = getMetaData.invoke(descriptor);
			if (!(metaDataObj instanceof ResultSetMetaData metaData)) {
				return columns;
			}

			int count = metaData.getColumnCount();
			// Metadata beyond the actual attribute count is ignored.
			for (int i = 1; i <= count && i <= attributeCount; i++) {
				DbData.Column column = new DbData.Column();
				String columnName = metaData.getColumnLabel(i);
				if (StringUtils.isBlank(columnName)) {
					columnName = metaData.getColumnName(i);
				}
				if (StringUtils.isBlank(columnName)) {
					columnName = "ATTR_" + i;
				}
				column.setName(columnName);
				column.setLabel(columnName);
				column.setIndex(i - 1);
				column.setType(metaData.getColumnType(i));
				column.setTypeName(metaData.getColumnTypeName(i));
				column.setLength(metaData.getPrecision(i));
				column.setScale(metaData.getScale(i));
				columns.add(column);
			}
		} catch (ReflectiveOperationException | SQLException e) {
			log.debug("Failed to resolve struct metadata by descriptor", e);
		}

		return columns;
	}
}

package com.evdero.plugin.dm.web;

import com.evdero.common.ResourceBundleHolder;
import com.evdero.common.dto.oracle.Scheduler;
import com.evdero.common.response.Result;
import com.evdero.common.response.ResultGenerator;
import com.evdero.web.base.AbstractWorker;
import com.evdero.web.base.Session;
import com.evdero.web.utils.DbUtil;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DMWorker extends AbstractWorker {
    private Map<String, Boolean> dbaRoleMap = new ConcurrentHashMap<>();
    public Result<Scheduler> getScheduler(String sessionId) {
        // An unknown or expired session id returns a failed Result before the database is touched.
        Session session = (Session) sessionMap.get(sessionId);
        if (session == null) {
            return ResultGenerator.genFailedResult(ResourceBundleHolder.tr("SessionInvalid"));
        }
        var scheduler = new Scheduler();
        // All queries run one after another on the session's single connection.
        Connection conn = session.getConnection();
        // A session with no entry in dbaRoleMap is treated as non-DBA. Every query below then
        // reads the ALL_ views instead of the DBA_ views.
        boolean isDBA = dbaRoleMap.containsKey(sessionId) ? dbaRoleMap.get(sessionId) : false;
        // The left join keeps jobs that have no named schedule. nvl takes the start date, repeat
        // interval and end date from the named schedule only when the job's own value is null.
        String sql = """
                select
                    t.OWNER, t.JOB_NAME, t.PROGRAM_NAME, t.JOB_TYPE, t.JOB_ACTION,
                    t.SCHEDULE_NAME, nvl(t.START_DATE, s.START_DATE) as START_DATE,
                    nvl(t.REPEAT_INTERVAL, s.REPEAT_INTERVAL) as REPEAT_INTERVAL,
                    t.LAST_START_DATE, t.LAST_RUN_DURATION, t.NEXT_RUN_DATE,
                    nvl(t.END_DATE, s.END_DATE) as END_DATE, t.JOB_CLASS, t.ENABLED, t.STATE, t.COMMENTS
                from %s t
                    left join %s s on t.SCHEDULE_OWNER = s.OWNER
                        and t.SCHEDULE_NAME = s.SCHEDULE_NAME
                """.formatted(isDBA ? "DBA_SCHEDULER_JOBS" : "ALL_SCHEDULER_JOBS",
                isDBA ? "DBA_SCHEDULER_SCHEDULES" : "ALL_SCHEDULER_SCHEDULES");
        // Each mapper logs an SQLException and returns null for that row instead of failing the
        // whole call.
        var jobs = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var job = new Scheduler.Job();
                job.setOwner(resultSet.getString("OWNER"));
                job.setJobName(resultSet.getString("JOB_NAME"));
                job.setJobType(resultSet.getString("JOB_TYPE"));
                job.setJobAction(resultSet.getString("JOB_ACTION"));
                job.setJobClass(resultSet.getString("JOB_CLASS"));
                job.setProgramName(resultSet.getString("PROGRAM_NAME"));
                job.setScheduleName(resultSet.getString("SCHEDULE_NAME"));
                job.setStartDate(resultSet.getTimestamp("START_DATE"));
                job.setRepeatInterval(resultSet.getString("REPEAT_INTERVAL"));
                job.setEndDate(resultSet.getTimestamp("END_DATE"));
                job.setState(resultSet.getString("STATE"));
                job.setEnabled(resultSet.getString("ENABLED").equalsIgnoreCase("TRUE"));
                job.setNextRunDate(resultSet.getTimestamp("NEXT_RUN_DATE"));
                job.setLastRunDuration(resultSet.getString("LAST_RUN_DURATION"));
                job.setLastStartDate(resultSet.getTimestamp("LAST_START_DATE"));
                job.setComments(resultSet.getString("COMMENTS"));
                return job;
            } catch (SQLException e) {
                log.error("Failed to get job", e);
                return null;
            }
        });
        scheduler.setJobs(jobs);

        sql = """
                select
                    t.OWNER, t.SCHEDULE_NAME, t.SCHEDULE_TYPE, t.START_DATE, t.REPEAT_INTERVAL, t.END_DATE, t.COMMENTS
                from %s t
                """.formatted(isDBA ? "DBA_SCHEDULER_SCHEDULES" : "ALL_SCHEDULER_SCHEDULES");
        var schedules = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var schedule = new Scheduler.Schedule();
                schedule.setOwner(resultSet.getString("OWNER"));
                schedule.setScheduleName(resultSet.getString("SCHEDULE_NAME"));
                schedule.setScheduleType(resultSet.getString("SCHEDULE_TYPE"));
                schedule.setStartDate(resultSet.getTimestamp("START_DATE"));
                schedule.setRepeatInterval(resultSet.getString("REPEAT_INTERVAL"));
                schedule.setEndDate(resultSet.getTimestamp("END_DATE"));
                schedule.setComments(resultSet.getString("COMMENTS"));
                return schedule;
            } catch (SQLException e) {
                log.error("Failed to get schedule", e);
                return null;
            }
        });
        scheduler.setSchedules(schedules);

        sql = """
                select
                    t.OWNER, t.PROGRAM_NAME, t.PROGRAM_TYPE, t.PROGRAM_ACTION, t.ENABLED, t.COMMENTS
                from %s t
                """.formatted(isDBA ? "DBA_SCHEDULER_PROGRAMS" : "ALL_SCHEDULER_PROGRAMS");
        var programs = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var program = new Scheduler.Program();
                program.setOwner(resultSet.getString("OWNER"));
                program.setProgramName(resultSet.getString("PROGRAM_NAME"));
                program.setProgramType(resultSet.getString("PROGRAM_TYPE"));
                program.setProgramAction(resultSet.getString("PROGRAM_ACTION"));
                program.setEnabled(resultSet.getString("ENABLED").equalsIgnoreCase("TRUE"));
                program.setComments(resultSet.getString("COMMENTS"));
                return program;
            } catch (SQLException e) {
                log.error("Failed to get program", e);
                return null;
            }
        });
        scheduler.setPrograms(programs);

        sql = """
                select
                    t.WINDOW_NAME, t.RESOURCE_PLAN, t.SCHEDULE_NAME, t.SCHEDULE_TYPE,
                    t.START_DATE, t.END_DATE, t.REPEAT_INTERVAL, t.DURATION,
                    t.ENABLED, t.NEXT_START_DATE, t.LAST_START_DATE, t.COMMENTS,
                    t.ENABLED
                from %s t
                """.formatted(isDBA ? "DBA_SCHEDULER_WINDOWS" : "ALL_SCHEDULER_WINDOWS");
        var windows = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var window = new Scheduler.Window();
                window.setWindowName(resultSet.getString("WINDOW_NAME"));
                window.setResourcePlan(resultSet.getString("RESOURCE_PLAN"));
                window.setScheduleName(resultSet.getString("SCHEDULE_NAME"));
                window.setScheduleType(resultSet.getString("SCHEDULE_TYPE"));
                window.setStartDate(resultSet.getTimestamp("START_DATE"));
                window.setEndDate(resultSet.getTimestamp("END_DATE"));
                window.setRepeatInterval(resultSet.getString("REPEAT_INTERVAL"));
                window.setDuration(resultSet.getString("DURATION"));
                window.setEnabled(resultSet.getString("ENABLED").equalsIgnoreCase("TRUE"));
                window.setNextStartDate(resultSet.getTimestamp("NEXT_START_DATE"));
                window.setLastStartDate(resultSet.getTimestamp("LAST_START_DATE"));
                window.setComments(resultSet.getString("COMMENTS"));
                return window;
            } catch (SQLException e) {
                log.error("Failed to get window", e);
                return null;
            }
        });
        scheduler.setWindows(windows);

        // The inner join leaves out window groups that have no member rows.
        sql = """
                select
                    t.WINDOW_GROUP_NAME, t.COMMENTS, t.ENABLED, s.WINDOW_NAME
                from %s t
                    inner join %s s
                        on t.WINDOW_GROUP_NAME = s.WINDOW_GROUP_NAME
                """.formatted(
                isDBA ? "DBA_SCHEDULER_WINDOW_GROUPS" : "ALL_SCHEDULER_WINDOW_GROUPS",
                isDBA ? "DBA_SCHEDULER_WINGROUP_MEMBERS" : "ALL_SCHEDULER_WINGROUP_MEMBERS");
        var groupRows = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var groupRow = new HashMap<String, String>();
                groupRow.put("windowGroupName", resultSet.getString("WINDOW_GROUP_NAME"));
                groupRow.put("comments", resultSet.getString("COMMENTS"));
                groupRow.put("enabled", resultSet.getString("ENABLED"));
                groupRow.put("windowName", resultSet.getString("WINDOW_NAME"));
                return groupRow;
            } catch (SQLException e) {
                log.error("Failed to get window group", e);
                return null;
            }
        });
        // Rows are grouped by a fresh WindowGroup built from each row, so rows of one group merge
        // into one entry only through WindowGroup's equals and hashCode. The resulting list order
        // comes from a hash map and is not fixed.
        var windowGroups = groupRows.stream()
                .collect(Collectors.groupingBy(
                                groupRow -> {
                                    var windowGroup = new Scheduler.WindowGroup();
                                    windowGroup.setWindowGroupName(groupRow.get("windowGroupName"));
                                    windowGroup.setComments(groupRow.get("comments"));
                                    windowGroup.setEnabled(groupRow.get("enabled").equalsIgnoreCase("TRUE"));
                                    return windowGroup;
                                },
                                Collectors.mapping(
                                        groupRow -> groupRow.get("windowName"),
                                        Collectors.filtering(Objects::nonNull, Collectors.toList())
                                )
                        )
                )
                .entrySet()
                .stream()
                .map(e -> {
                    var windowGroup = e.getKey();
                    windowGroup.setMembers(e.getValue());
                    return windowGroup;
                })
                .toList();
        scheduler.setWindowGroups(windowGroups);

        // Resource plans are read only when SYS.DBA_RSRC_PLANS is visible in the chosen objects
        // view. When the count is 0, resourcePlans is never set on the result.
        sql = "select count(1) from %s where object_name = 'DBA_RSRC_PLANS' and owner = 'SYS'".formatted(isDBA ? "dba_objects" : "all_objects");
        long count = DbUtil.queryForInt(conn, sql);
        if (count > 0) {
            sql = """
                    select
                        t.PLAN_ID, t.PLAN, t.COMMENTS
                    from DBA_RSRC_PLANS t
                    """;
            var plans = DbUtil.queryForList(conn, sql, resultSet -> {
                try {
                    var resourcePlan = new Scheduler.ResourcePlan();
                    // A null PLAN_ID arrives as 0 through getLong.
                    resourcePlan.setPlanId(resultSet.getLong("PLAN_ID"));
                    resourcePlan.setPlanName(resultSet.getString("PLAN"));
                    resourcePlan.setComments(resultSet.getString("COMMENTS"));
                    return resourcePlan;
                } catch (SQLException e) {
                    log.error("Failed to get resource plan", e);
                    return null;
                }
            });
            scheduler.setResourcePlans(plans);
        }

        sql = """
                select
                    t.JOB_CLASS_NAME, t.LOGGING_LEVEL, t.LOG_HISTORY, t.COMMENTS
                from %s t
                """.formatted(isDBA ? "DBA_SCHEDULER_JOB_CLASSES" : "ALL_SCHEDULER_JOB_CLASSES");
        var jobClasses = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var jobClass = new Scheduler.JobClass();
                jobClass.setJobClassName(resultSet.getString("JOB_CLASS_NAME"));
                jobClass.setLoggingLevel(resultSet.getString("LOGGING_LEVEL"));
                // JDBC getLong returns 0 for SQL NULL, so a missing LOG_HISTORY cannot be told
                // apart from 0.
                jobClass.setLogHistory(resultSet.getLong("LOG_HISTORY"));
                jobClass.setComments(resultSet.getString("COMMENTS"));
                return jobClass;
            } catch (SQLException e) {
                log.error("Failed to get job class", e);
                return null;
            }
        });
        scheduler.setJobClasses(jobClasses);

        sql = """
                select OWNER, CHAIN_NAME, NUMBER_OF_RULES, NUMBER_OF_STEPS, ENABLED, COMMENTS
                from %s
                order by OWNER, CHAIN_NAME
                """.formatted(isDBA ? "DBA_SCHEDULER_CHAINS" : "ALL_SCHEDULER_CHAINS");
        var chains = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var chain = new Scheduler.Chain();
                chain.setOwner(resultSet.getString("OWNER"));
                chain.setChainName(resultSet.getString("CHAIN_NAME"));
                // getInt returns 0 when the column is SQL NULL.
                chain.setNumberOfRules(resultSet.getInt("NUMBER_OF_RULES"));
                chain.setNumberOfSteps(resultSet.getInt("NUMBER_OF_STEPS"));
                // Putting the constant first makes a null ENABLED read as false. The same holds
                // for the step flags below.
                chain.setEnabled("TRUE".equalsIgnoreCase(resultSet.getString("ENABLED")));
                chain.setComments(resultSet.getString("COMMENTS"));
                return chain;
            } catch (SQLException e) {
                log.error("Failed to get chain", e);
                return null;
            }
        });

        // Fetch all chain steps in a single query
        sql = """
                select OWNER, CHAIN_NAME, STEP_NAME, PROGRAM_OWNER, PROGRAM_NAME, STEP_TYPE,
                    PAUSE, SKIP, RESTART_ON_FAILURE, RESTART_ON_RECOVERY
                from %s
                order by OWNER, CHAIN_NAME, STEP_NAME
                """.formatted(isDBA ? "DBA_SCHEDULER_CHAIN_STEPS" : "ALL_SCHEDULER_CHAIN_STEPS");
        var allSteps = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                var step = new Scheduler.ChainStep();
                step.setOwner(resultSet.getString("OWNER"));
                step.setChainName(resultSet.getString("CHAIN_NAME"));
                step.setStepName(resultSet.getString("STEP_NAME"));
                step.setProgramOwner(resultSet.getString("PROGRAM_OWNER"));
                step.setProgramName(resultSet.getString("PROGRAM_NAME"));
                step.setStepType(resultSet.getString("STEP_TYPE"));
                step.setPause("TRUE".equalsIgnoreCase(resultSet.getString("PAUSE")));
                step.setSkip("TRUE".equalsIgnoreCase(resultSet.getString("SKIP")));
                step.setRestartOnFailure("TRUE".equalsIgnoreCase(resultSet.getString("RESTART_ON_FAILURE")));
                step.setRestartOnRecovery("TRUE".equalsIgnoreCase(resultSet.getString("RESTART_ON_RECOVERY")));
                return step;
            } catch (SQLException e) {
                log.error("Failed to get chain step", e);
                return null;
            }
        });

        // Attach steps to their respective chains using a map for lookup
        // We use OWNER.CHAIN_NAME as the key to match steps with chains
        var chainMap = chains.stream()
                .collect(Collectors.toMap(
                        c -> c.getOwner() + "." + c.getChainName(),
                        c -> c,
                        (a, b) -> a
                ));
        // Each step is appended in query order, so each chain's steps end up sorted by STEP_NAME.
        // Steps whose owner and chain match no loaded chain are dropped. The chains in the list
        // are the same objects held in chainMap, so setChains below carries the attached steps.
        allSteps.stream()
                .filter(Objects::nonNull)
                .forEach(step -> {
                    // The lookup key must be built exactly as in chainMap, owner then "." then
                    // chain name.
                    var chain = chainMap.get(step.getOwner() + "." + step.getChainName());
                    if (chain != null) {
                        chain.getSteps().add(step);
                    }
                });
        scheduler.setChains(chains);

        // This lists the procedure names of the DBMS_SCHEDULER package that the chosen view
        // exposes to this user. UPPER is applied to a literal, so the comparison is always against
        // the uppercase package name.
        sql = """
                select PROCEDURE_NAME from %s
                where OBJECT_TYPE = 'PACKAGE' and OBJECT_NAME = UPPER('DBMS_SCHEDULER')
                """.formatted(isDBA ? "DBA_PROCEDURES" : "ALL_PROCEDURES");
        var procedures = DbUtil.queryForList(conn, sql, resultSet -> {
            try {
                return resultSet.getString("PROCEDURE_NAME");
            } catch (SQLException e) {
                log.error("Failed to get procedure", e);
                return null;
            }
        });
        scheduler.setProcedures(procedures);

        // Once the session is found, the result is always OK. Per-row failures only show up in the
        // log.
        return ResultGenerator.genOkResult(scheduler);
    }

    /**
     * Get the Oracle database major version from the connection metadata.
     * 
     * @param conn Database connection
     * @return Oracle major version (e.g., 11, 12, 19, 21), defaults to 12 if unable to determine
     */
    private int getOracleMajorVersion(Connection conn) {
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            // The value is the driver-reported major version from the connection metadata.
            return metaData.getDatabaseMajorVersion();
        } catch (SQLException e) {
            // Only the exception message is logged, not the stack trace, and the caller receives
            // 12.
            log.warn("Failed to get Oracle major version, defaulting to 12: {}", e.getMessage());
            return 12;
        }
    }

    /**
     * Read a LONG column using a character stream, falling back to getString if the stream
     * cannot be read.
     * 
     * @param rs ResultSet containing the LONG column
     * @param columnLabel Column label to read
     * @return The string value of the LONG column, or null if the column is null
     */
    private String readLongColumn(ResultSet rs, String columnLabel) throws SQLException {
        // getCharacterStream returns null for SQL NULL. In that case the method falls through to
        // getString, which also yields null.
        Reader reader = rs.getCharacterStream(columnLabel);
        if (reader != null) {
            // try-with-resources closes the reader on success and on IOException.
            try (reader) {
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[4096];
                int charsRead;
                // The column is read in 4096-character chunks until the reader returns -1, so
                // values longer than one buffer are read in full.
                while ((charsRead = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, charsRead);
                }
                return sb.toString();
            } catch (IOException e) {
                // On a read failure, any characters already collected are discarded and the value
                // is fetched again through getString.
                log.warn("Failed to read LONG column using character stream, falling back to getString: {}", e.getMessage());
            }
        }
        return rs.getString(columnLabel);
    }
}

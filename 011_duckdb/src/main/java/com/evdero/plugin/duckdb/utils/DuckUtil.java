/*
 * Decides whether a SQL statement changes data or schema in DuckDB, first from the statement type
 * JSqlParser produced inside SqlWrapper and, failing that, from the text alone. The public
 * isChange handles the parsed cases and hands every other statement to the string overload. That
 * overload builds a SqlScanner and classifies the first top-level keyword. The WITH and COPY
 * helpers keep advancing that same scanner, so its cursor is shared state and their calls must
 * happen in order. The scanner skips whitespace, comments and whole parenthesised groups, so only
 * top-level words decide the result.
 */
package com.evdero.plugin.duckdb.utils;

import com.evdero.common.dto.SqlWrapper;
import com.evdero.common.utils.StringUtils;

import java.util.Locale;

import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.truncate.Truncate;
import net.sf.jsqlparser.statement.update.Update;

public class DuckUtil {

    /**
     * Null or blank SQL is never a change, and Select is tested before the write types. Any other
     * statement, such as a parsed CREATE TABLE, drops through to the text scan, where "CREATE"
     * returns true.
     */
    public static boolean isChange(SqlWrapper sqlWrapper) {
        if (sqlWrapper == null || StringUtils.isBlank(sqlWrapper.getSql())) {
            return false;
        }
        // A null statement fails every instanceof test and so reaches the text scan below.
        if (sqlWrapper.getStatement() instanceof Select) {
            return false;
        }
        if (sqlWrapper.getStatement() instanceof Insert
                || sqlWrapper.getStatement() instanceof Update
                || sqlWrapper.getStatement() instanceof Delete
                || sqlWrapper.getStatement() instanceof Merge
                || sqlWrapper.getStatement() instanceof Truncate) {
            return true;
        }
        // Statement not recognised by the parser: fall back to scanning the leading keyword
        return isChange(sqlWrapper.getSql());
    }

    /**
     * Scanning starts at offset zero with leading comments ignored, so "-- note\n insert into t
     * values (1)" yields INSERT and returns true.
     */
    static boolean isChange(String sql) {
        SqlScanner scanner = new SqlScanner(sql);
        return isChange(scanner, scanner.nextTopLevelKeyword());
    }

    /**
     * The keyword arrives already upper-cased. Null means the text held no word at all. The
     * explicit false list and the default branch give the same answer, so any unlisted keyword
     * counts as not changing.
     */
    private static boolean isChange(SqlScanner scanner, String keyword) {
        if (keyword == null) {
            return false;
        }
        switch (keyword) {
            case "ALTER":
            case "ANALYZE":
            case "COMMENT":
            case "CREATE":
            case "DELETE":
            case "DROP":
            case "IMPORT":
            case "INSERT":
            case "MERGE":
            case "REPLACE":
            case "TRUNCATE":
            case "UPDATE":
                return true;
            case "COPY":
                return isCopyChange(scanner);
            case "WITH":
                return isChangeAfterWith(scanner);
            case "ATTACH":
            case "CALL":
            case "CHECKPOINT":
            case "COMMIT":
            case "DESCRIBE":
            case "DETACH":
            case "EXPLAIN":
            case "EXPORT":
            case "FROM":
            case "INSTALL":
            case "LOAD":
            case "PIVOT":
            case "PRAGMA":
            case "PREPARE":
            case "RESET":
            case "ROLLBACK":
            case "SAVEPOINT":
            case "SELECT":
            case "SET":
            case "SHOW":
            case "SUMMARIZE":
            case "UNINSTALL":
            case "UNPIVOT":
            case "USE":
            case "VACUUM":
            case "VALUES":
                return false;
            default:
                return false;
        }
    }

    // Skips every common table expression and classifies the statement that follows them
    private static boolean isChangeAfterWith(SqlScanner scanner) {
        // RECURSIVE is optional and is consumed only when it is the very next word after WITH.
        if (scanner.consumeKeyword("RECURSIVE")) {
            scanner.skipIgnorable();
        }
        while (true) {
            // The CTE name and any column list are passed over, because nextTopLevelKeyword jumps
            // whole parenthesised groups. No top-level AS means the WITH clause is malformed, so
            // the result is false.
            if (!scanner.skipToTopLevelKeyword("AS")) {
                return false;
            }
            scanner.consumeKeyword("AS");
            scanner.skipIgnorable();
            // Either NOT MATERIALIZED or MATERIALIZED may sit between AS and the body, and both
            // are optional.
            if (!scanner.consumeKeyword("NOT")) {
                scanner.consumeKeyword("MATERIALIZED");
            } else {
                scanner.consumeKeyword("MATERIALIZED");
            }
            scanner.skipIgnorable();
            // The CTE body must be a balanced parenthesised group. If it is missing or unclosed,
            // the result is false.
            if (!scanner.skipBalancedParentheses()) {
                return false;
            }
            scanner.skipIgnorable();
            // A comma starts another CTE, so the loop repeats. Otherwise the next word is
            // classified, so "WITH a AS (SELECT 1) INSERT INTO t SELECT * FROM a" resolves to
            // INSERT and returns true.
            if (!scanner.consumeChar(',')) {
                return isChange(scanner, scanner.nextTopLevelKeyword());
            }
        }
    }

    // COPY ... FROM loads data into a table, COPY ... TO only exports it
    private static boolean isCopyChange(SqlScanner scanner) {
        // The first top-level FROM or TO decides the result. A source query in parentheses is
        // skipped whole, so "COPY (SELECT * FROM t) TO 'x.csv'" ignores the inner FROM and returns
        // false.
        String keyword;
        while ((keyword = scanner.nextTopLevelKeyword()) != null) {
            if ("FROM".equals(keyword)) {
                return true;
            }
            if ("TO".equals(keyword)) {
                return false;
            }
        }
        return false;
    }

    /**
     * index is a forward-only cursor into sql, and every method reads and advances it from its
     * current position.
     */
    private static final class SqlScanner {
        private final String sql;
        private int index;

        private SqlScanner(String sql) {
            this.sql = sql;
        }

        /**
         * Words are runs of letters, digits and underscores that start with a letter or
         * underscore. Any other character, including quotes and digits, is stepped over one at a
         * time. At the end of the text this returns null.
         */
        private String nextTopLevelKeyword() {
            while (index < sql.length()) {
                skipIgnorable();
                if (index >= sql.length()) {
                    break;
                }
                char next = sql.charAt(index);
                if (next == '(') {
                    skipBalancedParentheses();
                    continue;
                }
                if (isIdentifierStart(next)) {
                    int start = index++;
                    while (index < sql.length() && isIdentifierPart(sql.charAt(index))) {
                        index++;
                    }
                    // Locale.ROOT keeps the upper-casing independent of the default locale, so
                    // keyword comparisons behave the same everywhere.
                    return sql.substring(start, index).toUpperCase(Locale.ROOT);
                }
                index++;
            }
            return null;
        }

        /**
         * Keywords are consumed until one matches. When nothing matches, the cursor is left at the
         * end of the text.
         */
        private boolean skipToTopLevelKeyword(String keyword) {
            String next;
            while ((next = nextTopLevelKeyword()) != null) {
                if (keyword.equals(next)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The match ignores case and requires a word boundary after it, so "ASX" does not match
         * "AS". On failure only the ignorable prefix has been consumed.
         */
        private boolean consumeKeyword(String keyword) {
            skipIgnorable();
            int end = index + keyword.length();
            if (end > sql.length() || !sql.regionMatches(true, index, keyword, 0, keyword.length())) {
                return false;
            }
            if (end < sql.length() && isIdentifierPart(sql.charAt(end))) {
                return false;
            }
            index = end;
            return true;
        }

        /**
         * Depth counts from the opening parenthesis, so "(a(b))" goes 1, 2, 1, 0 and returns with
         * the cursor just past the final ')'. Quotes and comments are skipped so that "(')')" is
         * not closed early. An unclosed group returns false with the cursor at the end.
         */
        private boolean skipBalancedParentheses() {
            skipIgnorable();
            if (index >= sql.length() || sql.charAt(index) != '(') {
                return false;
            }
            int depth = 0;
            while (index < sql.length()) {
                char next = sql.charAt(index);
                if (next == '\'') {
                    skipSingleQuotedString();
                    continue;
                }
                if (next == '"') {
                    skipDoubleQuotedIdentifier();
                    continue;
                }
                if (startsWith("--")) {
                    skipLineComment();
                    continue;
                }
                if (startsWith("/*")) {
                    skipBlockComment();
                    continue;
                }
                if (next == '(') {
                    depth++;
                } else if (next == ')') {
                    depth--;
                    if (depth == 0) {
                        index++;
                        return true;
                    }
                }
                index++;
            }
            return false;
        }

        private void skipIgnorable() {
            while (index < sql.length()) {
                char next = sql.charAt(index);
                if (Character.isWhitespace(next)) {
                    index++;
                    continue;
                }
                if (startsWith("--")) {
                    skipLineComment();
                    continue;
                }
                if (startsWith("/*")) {
                    skipBlockComment();
                    continue;
                }
                break;
            }
        }

        private boolean consumeChar(char value) {
            skipIgnorable();
            if (index < sql.length() && sql.charAt(index) == value) {
                index++;
                return true;
            }
            return false;
        }

        /**
         * A doubled quote inside the literal is an escaped quote and does not end it. An
         * unterminated literal consumes the rest of the text.
         */
        private void skipSingleQuotedString() {
            index++;
            while (index < sql.length()) {
                if (sql.charAt(index) == '\'') {
                    if (index + 1 < sql.length() && sql.charAt(index + 1) == '\'') {
                        index += 2;
                        continue;
                    }
                    index++;
                    return;
                }
                index++;
            }
        }

        /**
         * Doubled double quotes escape themselves, the same way as in single-quoted literals.
         */
        private void skipDoubleQuotedIdentifier() {
            index++;
            while (index < sql.length()) {
                if (sql.charAt(index) == '"') {
                    if (index + 1 < sql.length() && sql.charAt(index + 1) == '"') {
                        index += 2;
                        continue;
                    }
                    index++;
                    return;
                }
                index++;
            }
        }

        /**
         * The line break itself is not consumed. skipIgnorable or the caller's loop steps over it
         * afterwards.
         */
        private void skipLineComment() {
            index += 2;
            while (index < sql.length() && sql.charAt(index) != '\n' && sql.charAt(index) != '\r') {
                index++;
            }
        }

        /**
         * An unterminated block comment consumes everything up to the end of the text.
         */
        private void skipBlockComment() {
            index += 2;
            while (index + 1 < sql.length()) {
                if (sql.charAt(index) == '*' && sql.charAt(index + 1) == '/') {
                    index += 2;
                    return;
                }
                index++;
            }
            index = sql.length();
        }

        /**
         * regionMatches returns false, rather than throwing, when fewer characters remain than the
         * prefix needs.
         */
        private boolean startsWith(String value) {
            return sql.regionMatches(index, value, 0, value.length());
        }

        private boolean isIdentifierStart(char value) {
            return Character.isLetter(value) || value == '_';
        }

        private boolean isIdentifierPart(char value) {
            return Character.isLetterOrDigit(value) || value == '_';
        }
    }
}

package com.evdero.antlr4.pgsql;

// Stand-in for the host application's PostgreSQL script parser: splits a script into statements
// (dollar-quoted function bodies and BEGIN ATOMIC ... END bodies stay whole).

import com.evdero.antlr4.ScriptSplitter;
import com.evdero.antlr4.dto.Block;

import java.util.List;

public final class PostgreSQLAstParserUtil {

  private PostgreSQLAstParserUtil() {
  }

  public static List<Block> parseScript(String sqlText) {

    return ScriptSplitter.split(sqlText, true);
  }
}

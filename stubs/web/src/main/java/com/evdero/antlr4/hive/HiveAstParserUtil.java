package com.evdero.antlr4.hive;

// Stand-in for the host application's HiveQL script parser: splits a script into statements at
// ';' outside quotes (back quotes included) and comments.

import com.evdero.antlr4.ScriptSplitter;
import com.evdero.antlr4.dto.Block;

import java.util.List;

public final class HiveAstParserUtil {

  private HiveAstParserUtil() {
  }

  public static List<Block> parseScript(String sqlText) {

    return ScriptSplitter.split(sqlText);
  }
}

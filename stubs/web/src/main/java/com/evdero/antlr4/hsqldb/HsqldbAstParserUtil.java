package com.evdero.antlr4.hsqldb;

// Stand-in for the host application's HyperSQL script parser: splits a script into statements
// (routine and trigger bodies in BEGIN ATOMIC ... END stay whole).

import com.evdero.antlr4.ScriptSplitter;
import com.evdero.antlr4.dto.Block;

import java.util.List;

public final class HsqldbAstParserUtil {

  private HsqldbAstParserUtil() {
  }

  public static List<Block> parseScript(String sqlText) {

    return ScriptSplitter.split(sqlText);
  }
}

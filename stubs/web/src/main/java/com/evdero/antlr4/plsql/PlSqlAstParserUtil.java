package com.evdero.antlr4.plsql;

// Stand-in for the host application's PL/SQL script parser: splits a script into statements.
// Blocks (DECLARE/BEGIN ... END, and CREATE of procedures, functions, packages, types and
// triggers) end at a line holding only "/"; other statements end at ";" (or at such a line).

import com.evdero.antlr4.ScriptSplitter;
import com.evdero.antlr4.dto.Block;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlSqlAstParserUtil {

  private static final Pattern SLASH_LINE = Pattern.compile("(?m)^[ \\t]*/[ \\t]*$");
  private static final Pattern BLOCK_START = Pattern.compile("(?is)(?:--[^\\n]*\\n|/\\*.*?\\*/|\\s)*(?:DECLARE|BEGIN|CREATE\\s+"
          + "(?:OR\\s+REPLACE\\s+)?(?:EDITIONABLE\\s+|NONEDITIONABLE\\s+)?(?:PROCEDURE|FUNCTION|PACKAGE|TYPE|TRIGGER))\\b");

  private PlSqlAstParserUtil() {
  }

  public static List<Block> parseScript(String sqlText) {

    List<Block> blocks = new ArrayList<>();
    int p = 0;
    while (p < sqlText.length()) {
      String rest = sqlText.substring(p);
      Matcher slash = SLASH_LINE.matcher(rest);
      boolean slashFound = slash.find();
      int end;
      int next;
      if (BLOCK_START.matcher(rest).lookingAt()) {
        end = slashFound ? slash.start() : rest.length();
        next = slashFound ? slash.end() : rest.length();
      } else {
        List<Block> statements = ScriptSplitter.split(rest);
        if (statements.isEmpty()) {
          break;
        }
        end = statements.getFirst().getEnd();
        int semi = rest.indexOf(';', end);
        next = semi >= 0 && rest.substring(end, semi).isBlank() ? semi + 1 : end;
        if (slashFound && slash.start() < end) {
          end = slash.start();
          next = slash.end();
        }
      }
      String text = rest.substring(0, end).strip();
      if (!ScriptSplitter.split(text).isEmpty()) {
        int offset = p + rest.indexOf(text);
        int line = 1 + (int) sqlText.substring(0, offset).chars().filter(c -> c == '\n').count();
        blocks.add(new Block(text, offset, offset + text.length(), line));
      }
      p += Math.max(next, 1);
    }
    return blocks;
  }
}

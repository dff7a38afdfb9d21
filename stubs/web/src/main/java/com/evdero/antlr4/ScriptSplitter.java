package com.evdero.antlr4;

// Stand-in for the host application's script parsers: splits a script into statements at ';'
// outside quotes, comments and BEGIN ... END / CASE ... END bodies. In PostgreSQL scripts,
// dollar-quoted bodies ($$ ... $$, $tag$ ... $tag$) are quotes too, and BEGIN opens a body only
// as BEGIN ATOMIC (a bare BEGIN starts a transaction).

import com.evdero.antlr4.dto.Block;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScriptSplitter {

  private static final Set<String> END_OF_UNCOUNTED = Set.of("IF", "LOOP", "WHILE", "REPEAT", "FOR");
  private static final Pattern DOLLAR_TAG = Pattern.compile("\\$([A-Za-z_][A-Za-z0-9_]*)?\\$");

  private ScriptSplitter() {
  }

  public static List<Block> split(String script) {

    return split(script, false);
  }

  public static List<Block> split(String script, boolean postgres) {

    List<Block> blocks = new ArrayList<>();
    int depth = 0;
    int start = 0;
    int n = script.length();
    int i = 0;
    while (i < n) {
      char c = script.charAt(i);
      if (c == '\'' || c == '"' || c == '`') {
        int close = script.indexOf(c, i + 1);
        while (close >= 0 && close + 1 < n && script.charAt(close + 1) == c) {
          close = script.indexOf(c, close + 2);
        }
        i = close < 0 ? n : close + 1;
      } else if (postgres && c == '$' && dollarTag(script, i) != null) {
        String tag = dollarTag(script, i);
        int close = script.indexOf(tag, i + tag.length());
        i = close < 0 ? n : close + tag.length();
      } else if (c == '-' && script.startsWith("--", i)) {
        int eol = script.indexOf('\n', i);
        i = eol < 0 ? n : eol + 1;
      } else if (c == '/' && script.startsWith("/*", i)) {
        int close = script.indexOf("*/", i + 2);
        i = close < 0 ? n : close + 2;
      } else if (Character.isLetter(c) || c == '_') {
        int w = i;
        while (i < n && (Character.isLetterOrDigit(script.charAt(i)) || script.charAt(i) == '_')) {
          i++;
        }
        String word = script.substring(w, i).toUpperCase(Locale.ROOT);
        if (word.equals("BEGIN") && (!postgres || nextWord(script, i).equals("ATOMIC")) || word.equals("CASE")) {
          depth++;
        } else if (word.equals("END") && depth > 0 && !END_OF_UNCOUNTED.contains(nextWord(script, i))) {
          depth--;
        }
      } else if (c == ';' && depth == 0) {
        add(blocks, script, start, i);
        start = ++i;
      } else {
        i++;
      }
    }
    add(blocks, script, start, n);
    return blocks;
  }

  private static String dollarTag(String s, int from) {

    Matcher m = DOLLAR_TAG.matcher(s).region(from, s.length());
    return m.lookingAt() ? m.group() : null;
  }

  private static String nextWord(String s, int from) {

    int i = from;
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
      i++;
    }
    int w = i;
    while (i < s.length() && Character.isLetter(s.charAt(i))) {
      i++;
    }
    return s.substring(w, i).toUpperCase(Locale.ROOT);
  }

  private static void add(List<Block> blocks, String script, int from, int to) {

    String raw = script.substring(from, to);
    String text = raw.strip();
    if (isOnlyComments(text)) {
      return;
    }
    int start = from + raw.indexOf(text);
    int line = 1 + (int) script.substring(0, start).chars().filter(ch -> ch == '\n').count();
    blocks.add(new Block(text, start, start + text.length(), line));
  }

  private static boolean isOnlyComments(String text) {

    String rest = text.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("--[^\\n]*", "");
    return rest.isBlank();
  }
}

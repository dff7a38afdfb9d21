package com.evdero.antlr4.dto;

// Stand-in for the host application's API: one statement of a script and where it stands.

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Block {

  /** The statement text without its closing ';'. */
  private String text;
  /** Offset of the first character of the text in the script. */
  private int start;
  /** Offset after the last character of the text. */
  private int end;
  /** 1-based line of the first character. */
  private int line;
}

package com.evdero.codearea;

// Stand-in for the host application's API: the SQL text area of the desktop views (a plain,
// monospaced text area here).

import javafx.scene.control.TextArea;

public class CodeArea extends TextArea {

  public CodeArea() {

    setStyle("-fx-font-family: monospace;");
  }
}

// Stand-in for the host application's API: module com.evdero.codearea (the SQL text area).
module com.evdero.codearea {
  requires transitive javafx.controls;

  exports com.evdero.codearea;
}

package com.evdero.common.enums;

// Stand-in for the host application's API: how a database type is reached.

public enum DbMode {
  SERVER,
  FILE,
  MEMORY
}

package com.evdero.common.utils;

// Stand-in for the host application's API: unique ids for sessions, result sets and LOBs.

import java.util.UUID;

public final class UUIDUtil {

  private UUIDUtil() {
  }

  public static String randomString() {

    return UUID.randomUUID().toString().replace("-", "");
  }
}

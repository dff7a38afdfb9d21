package com.evdero.sqlife.base;

// Stand-in for the host application's API: a database type of a desktop plug-in.

import com.evdero.common.enums.DbMode;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class TabPluginDbType {

  private String code;
  private String name;
  private DbMode mode;
  private int defaultPort;
  /** The plug-in's option file, opened through the plug-in's class. */
  private String configPath;
  private String iconPath;
}

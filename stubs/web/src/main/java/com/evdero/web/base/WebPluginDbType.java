package com.evdero.web.base;

// Stand-in for the host application's API: a database type served by a web plug-in.

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class WebPluginDbType {

  private String code;
  private String name;
}

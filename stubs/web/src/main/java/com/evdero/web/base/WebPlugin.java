package com.evdero.web.base;

// Stand-in for the host application's API: a plug-in of the web back end.

import com.evdero.common.plugin.Plugin;

import java.util.List;

public interface WebPlugin extends Plugin {

  List<WebPluginDbType> getSupportedDbTypes();

  AbstractWorker createWorker(String dbTypeCode, Memo memo);
}

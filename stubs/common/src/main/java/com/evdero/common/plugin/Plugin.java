package com.evdero.common.plugin;

// Stand-in for the host application's API: the service every plug-in provides.

public interface Plugin {

  String getName();

  String getDisplayName();

  String getProvider();

  String getCategory();

  String getDescription();

  void onLoad();

  void onUnload();
}

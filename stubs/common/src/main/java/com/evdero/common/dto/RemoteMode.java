package com.evdero.common.dto;

// Stand-in for the host application's API: a connect form of a server reached by host and port.

public interface RemoteMode {

  String getHost();

  int getPort();

  /** The port a new connection starts with. */
  void setDefaultPort(int port);
}

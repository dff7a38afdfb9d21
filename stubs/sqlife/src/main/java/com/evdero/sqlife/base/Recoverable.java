package com.evdero.sqlife.base;

// Stand-in for the host application's API: a view whose state the workspace saves and restores.

import com.evdero.common.dto.DbCfg;

import lombok.Data;

public interface Recoverable {

  State getState();

  void setState(State state);

  /** Applies a state given with setState once the view is shown. */
  void restoreState();

  /** A saved view state. */
  interface State {
  }

  /** The saved state of a connection tab. */
  @Data
  class DBState implements State {

    private String typeName;
    private DbCfg dbCfg;
    private String title;
    private boolean closable = true;
    private String filter;
  }

  /** The saved state of an editor tab. */
  @Data
  class TabState implements State {

    private String title;
  }
}

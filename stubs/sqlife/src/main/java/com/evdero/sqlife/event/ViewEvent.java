package com.evdero.sqlife.event;

// Stand-in for the host application's API: tells the host that its views changed (a connection
// tab opened or closed).

import javafx.event.Event;
import javafx.event.EventType;

public class ViewEvent extends Event {

  public static final EventType<ViewEvent> ANY = new EventType<>(Event.ANY, "VIEW");
  public static final EventType<ViewEvent> CHANGED = new EventType<>(ANY, "VIEW_CHANGED");

  public ViewEvent(EventType<ViewEvent> type) {

    super(type);
  }
}

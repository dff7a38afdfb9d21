package com.evdero.sqlife.event;

// Stand-in for the host application's API: database objects that a view changed.

import com.evdero.common.dto.DbObject;

import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;

import lombok.Getter;

@Getter
public class DbObjectEvent extends Event {

  public static final EventType<DbObjectEvent> ANY = new EventType<>(Event.ANY, "DB_OBJECT");
  public static final EventType<DbObjectEvent> TABLE_SAVED = new EventType<>(ANY, "TABLE_SAVED");

  private final List<DbObject> objects;

  public DbObjectEvent(EventType<DbObjectEvent> type, DbObject... objects) {

    super(type);
    this.objects = List.of(objects);
  }
}

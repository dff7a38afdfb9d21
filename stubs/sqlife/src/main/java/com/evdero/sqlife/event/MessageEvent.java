package com.evdero.sqlife.event;

// Stand-in for the host application's API: a message a view shows to the user.

import javafx.event.Event;
import javafx.event.EventType;

import lombok.Getter;

@Getter
public class MessageEvent extends Event {

  public static final EventType<MessageEvent> ANY = new EventType<>(Event.ANY, "MESSAGE");
  public static final EventType<MessageEvent> ERROR = new EventType<>(ANY, "MESSAGE_ERROR");
  public static final EventType<MessageEvent> TIP = new EventType<>(ANY, "MESSAGE_TIP");

  private final String message;

  public MessageEvent(EventType<MessageEvent> type, String message) {

    super(type);
    this.message = message;
  }
}

/*
 * A serializable record of a warning event: when it occurred, whether it happened, was updated or
 * went away, its category, level, message and detail. toString renders it with the Japanese labels
 * of the type and level.
 */
package com.cm55.gs.service;

import com.cm55.gs.db.server.ServerWarning.WarningLevel;
import com.cm55.util.ETimestamp;

import java.io.Serializable;

public class LogEvent implements Serializable {

  static public enum EventType {
    HAPPENED("発生"), UPDATED("更新"), DELETED("消滅");
    
    public String desc;
    EventType(String desc) {
      this.desc = desc;
    }
    
  }
  
  public ETimestamp timestamp;
  public EventType type;
  public long category;
  public WarningLevel priority;
  public String message;
  public String detail;
  
  public LogEvent(ETimestamp timestamp, EventType type, long category, String message, WarningLevel priority, String detail) {
    this.timestamp = timestamp;
    this.type = type;
    this.category = category;
    this.priority = priority;
    this.message = message;
    this.detail = detail;
  }
  
  public LogEvent(ETimestamp timestamp, EventType type, long category, String message) {
    this.timestamp = timestamp;
    this.type = type;
    this.type = EventType.DELETED;
    this.category = category;
  }
  
  public String toString() {
    // Deleted events print only their label and timestamp, so priority and message are not read;
    // any other type needs a non-null priority.
    if (type == EventType.DELETED) {
      return type.desc+" "+timestamp;
    }
    return type.desc+" "+timestamp+" " +priority.desc+ " "+message;
  }
}

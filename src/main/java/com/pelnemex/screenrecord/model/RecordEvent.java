/*
 * Both fields are public and unset; data stays null unless assigned.
 */
package com.pelnemex.screenrecord.model;

/**
 * An event posted on the EventBus: its type and optional data.
 */
public class RecordEvent {
    public int type;
    public Object data;
}

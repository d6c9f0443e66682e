package com.lanvitor.rtc.entity;

/** A user in a room, as native reports it. */
public class LVUser {
}

package com.briveria.ej3ing197.entity;

/** Posted on EventBus to have the radar screen ask for location again and start locating. */
public class RefreshPositionEvent {
}

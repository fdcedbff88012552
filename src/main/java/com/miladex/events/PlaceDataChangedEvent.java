package com.miladex.events;

/**
 * The places were read again (from the cloud or storage); place lists reload.
 */
public class PlaceDataChangedEvent {
}

package com.miladex.events;

/**
 * Posted a second after the charger is connected or disconnected.
 */
public class PowerEvent {

}

package com.miladex.storage.event;

/**
 * Posted when cloud sync is turned off (CloudStorageFactory.disableCloud).
 */
public class CloudDisableEvent {
}

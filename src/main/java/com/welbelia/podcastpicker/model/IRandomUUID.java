/*
 * Single-method source of a generated random identifier string.
 */
package com.welbelia.podcastpicker.model;

public interface IRandomUUID {
    String generateRandomUUID();
}

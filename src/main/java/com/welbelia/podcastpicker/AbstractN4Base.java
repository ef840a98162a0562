/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.welbelia.podcastpicker;

public abstract class AbstractN4Base {
}

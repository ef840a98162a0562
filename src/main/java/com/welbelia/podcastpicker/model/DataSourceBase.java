/*
 * Declares an empty abstract base type that has no fields or methods.
 */
package com.welbelia.podcastpicker.model;

public abstract class DataSourceBase {
}

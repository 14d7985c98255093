/*
 * Declares an empty final class that holds no constants or methods.
 */
package com.oplus.oss.common.eventtrack;

public final class EventTrackConstants {
}

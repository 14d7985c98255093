/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.oplus.oss.common.eventtrack;

public class BuriedLevel {
}

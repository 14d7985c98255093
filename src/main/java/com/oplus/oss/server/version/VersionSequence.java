/*
 * A shared static array holding the sequence one through five.
 */
package com.oplus.oss.server.version;

public class VersionSequence {
    public static final int[] versionSequence = {1, 2, 3, 4, 5};
}

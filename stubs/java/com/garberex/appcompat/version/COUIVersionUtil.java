// Stand-in for the COUI version helper (com.garberex.appcompat.version.COUIVersionUtil): the vendor OS
// version code comes from a device property that plain Android lacks, so it reports 0 (unknown).
package com.garberex.appcompat.version;

public class COUIVersionUtil {
    public static int getOSVersionCode() {
        return 0;
    }
}

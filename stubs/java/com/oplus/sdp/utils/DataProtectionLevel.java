// Stand-in for the SDP data protection classes (com.oplus.sdp.utils.DataProtectionLevel).
package com.oplus.sdp.utils;

public enum DataProtectionLevel {
    PROTECTION_LEVEL_CP, PROTECTION_LEVEL_DP
}

// Stand-in for the SDP data security levels (com.oplus.sdp.utils.DataSecurityLevel).
package com.oplus.sdp.utils;

public enum DataSecurityLevel {
    SECURITY_LEVEL_S1, SECURITY_LEVEL_S2, SECURITY_LEVEL_S3, SECURITY_LEVEL_S4
}

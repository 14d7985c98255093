/*
 * Holds a three-part version number built either from a packed integer or from a dotted string.
 * compareTo orders versions by major, then minor, then patch. equals and hashCode use the same
 * three fields, so versions that compare as 0 are also equal. isCompatible compares only the
 * fields selected by a bit flag.
 */
package com.oplus.oss.common.utils;

import android.text.TextUtils;

import java.util.Objects;

public class Version implements Comparable<Version> {
    /**
     * These fields are public and mutable, and stay 0 when the string is empty or a part is
     * missing.
     */
    public int major;
    public int minor;
    public int patch;

    /**
     *
     * @param version encoded version
     * @param bits    encoding base
     */
    public Version(int version, int bits) {
        // 计算patch
        patch = version % bits;
        // Worked example: version 10203 with bits 100 gives patch 3, minor 2 and major 1. A bits
        // value of 0 throws ArithmeticException.
        int temp = version / bits;
        minor = temp % bits;
        // major
        major = temp / bits;
    }

    public Version(String version) {
        if (TextUtils.isEmpty(version)) {
            DmpLog.report("Version", "Version empty str:" + version);
            return;
        }
        String upstrVer = version.toUpperCase();
        // A leading "v" or "V" is stripped. Parts are parsed patch first, so a failure keeps the
        // later parts already set: "1.x.3" gives patch 3, minor 0 and major 0.
        String[] parts = upstrVer.startsWith("V") ? upstrVer.substring(1).split("\\.") : upstrVer.split("\\.");
        try {
            if (parts.length > 2) {
                this.patch = Integer.parseInt(parts[2]);
            }
            if (parts.length > 1) {
                this.minor = Integer.parseInt(parts[1]);
            }
            if (parts.length > 0) {
                this.major = Integer.parseInt(parts[0]);
            }
        } catch (NumberFormatException e) {
            DmpLog.error("Version", "Version error:" + DmpLog.formatThrowable(e));
        }
    }

    @Override
    public int compareTo(Version o) {
        if (this == o) {
            return 0;
        } else {
            if (this.major != o.major) {
                return this.major > o.major ? 1 : -1;
            } else if (this.minor != o.minor) {
                return this.minor > o.minor ? 1 : -1;
            } else {
                // 补丁版本比较
                if (this.patch != o.patch) {
                    return this.patch > o.patch ? 1 : -1;
                }
                return 0; // 版本完全相等
            }
        }
    }

    /**
     * Bit 0x01 checks major, 0x02 checks minor and 0x04 checks patch. A flag of 0 always returns
     * true, and 0x03 ignores the patch.
     */
    public boolean isCompatible(Version ver, int flag) {
        // 检查主版本（只有设置了主版本标志时才检查）
        if ((flag & 0x01) != 0 && this.major != ver.major) {
            return false;
        }
        // 检查次版本（只有设置了次版本标志时才检查）
        if ((flag & 0x02) != 0 && this.minor != ver.minor) {
            return false;
        }
        // 检查补丁版本（只有设置了补丁版本标志时才检查）
        return (flag & 0x04) == 0 || this.patch == ver.patch;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Version version = (Version) obj;
        return major == version.major &&
                minor == version.minor &&
                patch == version.patch;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}

/*
 * Fixed lists of resource unique ids grouped into three allow sets; List.of makes each one
 * unmodifiable, so changing a set means editing this class.
 */
package com.oplus.oss.bussiness;

import java.util.List;

public class WhiteListConfig {
    // framework resource unique id
    public static final List<String> defaultAllowedResources = List.of(
            "settings",
            "calendar",
            "com.coloros.note#todo",
            "com.oneplus.note#todo",
            "com.coloros.filemanager#third_app_file"
    );

    /**
     * A resource may appear in more than one list, as "settings" does here.
     */
    public static final List<String> aiMemoryAllowedResources = List.of(
            "settings",
            "com.oplus.aimemory#donate_AIMemory",
            "com.oplus.aimemory#billsDonate_Bills"
    );

    public static final List<String> standardDataAllowedResources = List.of(
            "standard_data#flight",
            "standard_data#hotel",
            "standard_data#train"
    );
}

/*
 * Mutable holder for the per-thread event-tracking context: resource, category, task type and
 * calling package. Three of its getters replace null or empty values with fixed defaults, so log
 * maps get no blank entries for those fields.
 */
package com.oplus.oss.common.eventtrack;

import android.text.TextUtils;

public class BuriedContext {
    public String resourceName;
    public String category;
    public String taskType;

    public String callingPackage;

    public BuriedContext() {
        // Category starts as "0"; resourceName starts null, so getResourceName reports "Unknown"
        // until it is set.
        this(null, "0", "", "");
    }

    public BuriedContext(String resourceName, String category, String taskType, String callingPackage) {
        this.resourceName = resourceName;
        this.category = category;
        this.taskType = taskType;
        this.callingPackage = callingPackage;
    }

    /**
     * Unlike the other getters, this returns the raw value, possibly null or empty;
     * BuriedModel.toLogMap checks for that before looking up the package.
     */
    public String getCallingPackage() {
        return callingPackage;
    }

    public String getCategory() {
        if (TextUtils.isEmpty(category)) {
            return "0";
        }
        return category;
    }

    public String getTaskType() {
        if (TextUtils.isEmpty(taskType)) {
            return "Unknown";
        }
        return taskType;
    }

    public String getResourceName() {
        if (TextUtils.isEmpty(resourceName)) {
            return "Unknown";
        }
        return resourceName;
    }

    public void setCallingPackage(String callingPackage) {
        this.callingPackage = callingPackage;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }
}

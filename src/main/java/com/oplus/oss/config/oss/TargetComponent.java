/*
 * Names a component and a class within it together with the resource names tied to them, as mapped
 * by Gson from the name, component, classInComponent and resourceList keys.
 */
package com.oplus.oss.config.oss;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TargetComponent {
    @SerializedName(value = "name")
    private String mName;
    @SerializedName(value = "component")
    private String mComponent;
    @SerializedName(value = "classInComponent")
    private String mClassInComponent;
    @SerializedName(value = "resourceList")
    private List<String> mResourceList;

    public TargetComponent() {
    }

    public String getClassInComponent() {
        return mClassInComponent;
    }

    public String getComponent() {
        return mComponent;
    }

    public String getName() {
        return mName;
    }

    public List<String> getResourceList() {
        return mResourceList;
    }

    public void setClassInComponent(String str) {
        mClassInComponent = str;
    }

    public void setComponent(String str) {
        mComponent = str;
    }

    public void setName(String str) {
        mName = str;
    }

    public void setResourceList(List<String> list) {
        mResourceList = list;
    }

    public String toString() {
        return "TargetComponent{name=" + mName + "mComponent='" + mComponent + '\'' + ", mClassInComponent='" + mClassInComponent + '\'' + ", mResourceList=" + mResourceList + '}';
    }

    /**
     * Valid only when component and classInComponent are neither null nor empty and resourceList
     * has at least one entry; the name is not checked. Example: an empty resourceList fails even
     * with both strings set.
     */
    public boolean validConfig() {
        return !TextUtils.isEmpty(mComponent) && !TextUtils.isEmpty(mClassInComponent) && mResourceList != null && !mResourceList.isEmpty();
    }

}

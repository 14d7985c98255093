// Stand-in for the file manager's simulate-click input (com.oplus.filemanager.simulateclick.InputDataBean):
// the file to look for and the app to look in.
package com.oplus.filemanager.simulateclick;

public class InputDataBean {
    private final String mFileName;
    private final String mPackageName;

    public InputDataBean(String fileName, String packageName) {
        mFileName = fileName;
        mPackageName = packageName;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getPackageName() {
        return mPackageName;
    }
}

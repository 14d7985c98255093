package com.oplus.oss.common.utils.processor;

import com.oplus.oss.config.ConfigManager;

public class BackupTodoGetter extends BackupBaseGetter {

    public static Object getVectorTextByDocID(Object[] args, Object[] moreArgs, Object[] extraArgs) {
        String name;
        if (ConfigManager.getInstance().getResourceId("com.coloros.note#todo") != -1) {
            name = "com.coloros.note#todo";
        } else {
            name = "com.oneplus.note#todo";
        }
        return BackupBaseGetter.getVectorTextByDocID(name, args, moreArgs, extraArgs);
    }

    /**
     * Same resource choice as getVectorTextByDocID.
     */
    public static Object getVectorTextByChunkID(Object[] args, Object[] moreArgs, Object[] extraArgs) {
        String name;
        if (ConfigManager.getInstance().getResourceId("com.coloros.note#todo") != -1) {
            name = "com.coloros.note#todo";
        } else {
            name = "com.oneplus.note#todo";
        }
        return BackupBaseGetter.getVectorTextByChunkID(name, args, moreArgs, extraArgs);
    }
}

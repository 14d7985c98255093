/*
 * Merges backed-up AI search settings into the current ones held by AISearchSettingData. Each of
 * the three flags is combined with OR, so a restore can turn a setting on but never turns one off.
 * The resource state is replaced outright by the backed-up array. Any failure, including a null
 * entity, is logged and rethrown as a FatalException with code 203.
 */
package com.oplus.oss.backup.event;

import com.oplus.oss.backup.DmpConfigureEntity;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.aisearch.AISearchSettingData;
import com.oplus.oss.enginecore.exception.FatalException;

import org.json.JSONArray;

/**
 * The configure restore.
 */
public class RestoreConfigure {

    public static final String TAG = "RestoreConfigure";

    /**
     * Restore.
     *
     * @param dmpConfigureEntity The backup entity.
     * @return the restore result.
     */
    public boolean restore(DmpConfigureEntity dmpConfigureEntity) {
        try {
            AISearchSettingData instance = AISearchSettingData.INSTANCE;
            // Current values are read before anything is written so each can be merged with its
            // backup value. For example, authorization off on the device and on in the backup ends
            // up on.
            boolean useAuthorization = instance.getUseAuthorization(false);
            boolean askEnable = instance.askEnable(ContextUtils.getContext());
            boolean aiDataCollectEnable = instance.aiDataCollectEnable(ContextUtils.getContext());
            boolean aiAuthResult = dmpConfigureEntity.isAIAuthResult();
            boolean aiAuthSwitch = dmpConfigureEntity.isAIAuthSwitch();
            boolean aiCollectData = dmpConfigureEntity.isAICollectData();
            JSONArray aiResourceData = dmpConfigureEntity.getAIResourceData();
            instance.setUseAuthorization(useAuthorization || aiAuthResult);
            instance.setAskEnable(ContextUtils.getContext(), askEnable || aiAuthSwitch);
            instance.setAiDataCollectEnable(ContextUtils.getContext(), aiDataCollectEnable || aiCollectData);
            instance.setResourceState(aiResourceData);
            return true;
        } catch (Exception e) {
            DmpLog.reportWithThrowable(TAG, "restore failed", e);
            // Failures never produce false. Callers get this exception instead and must handle it.
            throw new FatalException("恢复设置值时异常", 203);
        }
    }
}

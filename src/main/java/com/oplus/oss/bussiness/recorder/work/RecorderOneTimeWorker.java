package com.oplus.oss.bussiness.recorder.work;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.oplus.oss.bussiness.general.work.TextProcessAbstractWork;

/**
 * One-time worker of the recorder resource (ClassConfig RecorderOneTimeWorker). The records a
 * change pushes in its extras ("list") are read by RecorderDataCollector; the works themselves are
 * the general text and vector ones.
 */
public class RecorderOneTimeWorker extends TextProcessAbstractWork {

    public RecorderOneTimeWorker(Context context, WorkerParameters params) {
        super(context, params);
    }
}

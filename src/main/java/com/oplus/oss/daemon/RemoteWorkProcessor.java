/*
 * Turns incoming daemon callbacks into messages for the BusinessHandler singleton. process maps
 * the method name to one of four handlers. Content changes and deletions are reduced to paths
 * relative to the observed URI and posted with what codes 4 and 5. Broadcasts are posted with code
 * 1 carrying the action and package, and statistic calls go straight to BuriedManager as tracking
 * events. Invalid input is logged and dropped, not thrown.
 */
package com.oplus.oss.daemon;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.DmpLog;

import java.util.ArrayList;
import java.util.List;

/** @Description remote deamon work processor */
public class RemoteWorkProcessor {

    /**
     * A missing package is reported, but the message is still sent with only the action.
     */
    public final void onBroadcastReceived(String action, String pkgName) throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        if (!TextUtils.isEmpty(pkgName)) {
            bundle.putString("package", pkgName);
        } else {
            DmpLog.report("RemoteWorkProcessor", "onBroadcastReceived, pkgName is null");
        }
        sendProcessMessage(1, bundle);
    }

    public final void onContentChanged(String uri, ArrayList<String> values) {
        // Null or empty input is logged and ignored, so no message is posted for it.
        if (TextUtils.isEmpty(uri) || values == null || values.isEmpty()) {
            DmpLog.info("RemoteWorkProcessor", "onContentChanged, invalid params");
            return;
        }
        ArrayList<String> relativeValues = toRelativeValues(uri, values);
        Bundle bundle = new Bundle();
        bundle.putString("uri", uri);
        bundle.putStringArrayList("values", relativeValues);
        sendProcessMessage(4, bundle);
    }

    public final void onContentDeleted(String uri, ArrayList<String> values) {
        if (TextUtils.isEmpty(uri) || values == null || values.isEmpty()) {
            DmpLog.info("RemoteWorkProcessor", "onContentDeleted, invalid params");
            return;
        }
        ArrayList<String> relativeValues = toRelativeValues(uri, values);
        Bundle bundle = new Bundle();
        bundle.putString("uri", uri);
        bundle.putStringArrayList("values", relativeValues);
        sendProcessMessage(5, bundle);
    }

    /**
     * The exception event id produces a coded event and every other id an info event; both carry
     * jsonParams unchanged.
     */
    public final void trackBuriedEvent(String eventId, String jsonParams) {
        BuriedModel model;
        if ("exception".equals(eventId)) {
            model =
                    BuriedModel.createCodedEvent(
                            300000,
                            1,
                            jsonParams,
                            null,
                            null,
                            null);
        } else {
            model =
                    BuriedModel.createInfoEvent(
                            200000,
                            jsonParams,
                            null,
                            1,
                            "3",
                            null);
        }
        BuriedManager.getInstance().submit(model);
    }

    public void process(String method, String arg, Bundle extras) {
        DmpLog.info("RemoteWorkProcessor", "process:" + method + "arg: " + arg + "extras:" + extras);
        // arg carries the observed URI, the broadcast action or the event id depending on method,
        // so it must be non-empty; extras must exist because every handler reads from it.
        if (extras == null || TextUtils.isEmpty(arg)) {
            DmpLog.report("RemoteWorkProcessor", "process, params invalid.");
            return;
        }
        try {
            int methodType = -1;
            // The name is first mapped to an internal code; unknown names keep -1 and reach the
            // default branch below, which reports them.
            switch (method) {
                case "onChange":
                    methodType = 0;
                    break;
                case "onDelete":
                    methodType = 1;
                    break;
                case "onReceive":
                    methodType = 2;
                    break;
                case "onStatistic":
                    methodType = 3;
                    break;
                default:
                    break;
            }
            switch (methodType) {
                case 0:
                    ArrayList<String> changes =
                            extras.getStringArrayList("observedChanges");
                    ArrayList<String> purifiedChanges =
                            extras.getStringArrayList("observedChangesExcludeDelete");
                    // Prefers the list that excludes deletions when the caller supplies it,
                    // falling back to the full change list.
                    onContentChanged(arg, purifiedChanges != null ? purifiedChanges : changes);
                    break;
                case 1:
                    onContentDeleted(
                            arg, extras.getStringArrayList("observedChanges"));
                    break;
                case 2:
                    onBroadcastReceived(
                            arg, extras.getString("receiverPkg"));
                    break;
                case 3:
                    String paramsJson = extras.getString("jsonParams");
                    trackBuriedEvent(arg, paramsJson);
                    break;
                default:
                    DmpLog.report("RemoteWorkProcessor", "unknown method:" + method);
                    break;
            }
        } catch (RemoteException e) {
            DmpLog.error("RemoteWorkProcessor", e.getMessage());
        }
    }

    public final void sendProcessMessage(int action, Bundle bundle) {
        // Message.obtain targets the BusinessHandler singleton, so sendToTarget queues the bundle
        // there under the given what code.
        Message message = Message.obtain(BusinessHandler.getInstance(), action);
        message.setData(bundle);
        message.sendToTarget();
    }

    public final ArrayList<String> toRelativeValues(String uri, List<String> values) {
        ArrayList<String> relativeResult = new ArrayList<>(values.size());
        for (String value : values) {
            if (value.equals(uri)) {
                relativeResult.add("");
            } else if (value.length() > uri.length()) {
                relativeResult.add(value.substring(uri.length() + 1));
            } else {
                relativeResult.add("");
            }
        }
        return relativeResult;
    }
}

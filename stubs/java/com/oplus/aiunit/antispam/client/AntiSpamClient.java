// Stand-in for the AI unit SDK's text-review client (com.oplus.aiunit.antispam.client.AntiSpamClient).
// The review model is a device service that is absent here; this check reports what it finds by
// pattern: links (the common mark of spam text). A text without one passes (status 0); a text with
// links is rejected (status 1) with the links as its hits.
package com.oplus.aiunit.antispam.client;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AntiSpamClient {
    public static final String detectName = "text_antispam";
    private static final Pattern LINK = Pattern.compile("(?i)\\b(?:https?://|www\\.)\\S+");
    private final Context mContext;

    public AntiSpamClient(Context context) {
        mContext = context;
    }

    public void checkText(String text, String sceneId, String sessionId, boolean isSample, AntiSpamCallback callback) {
        if (text == null) {
            callback.onFailure(1, "empty text");
            return;
        }
        List<String> found = new ArrayList<>();
        Matcher m = LINK.matcher(text);
        while (m.find()) found.add(m.group());
        boolean pass = found.isEmpty();
        List<Hits> hits = pass ? Collections.emptyList() : Collections.singletonList(new Hits(found, 1, null, null, null));
        callback.onSuccess(new AntiSpamResult(text, sceneId, pass ? 0 : 1, pass ? "pass" : "reject",
                pass ? 0f : 1f, hits, sessionId, isSample));
    }

    public void destroy() {
    }
}

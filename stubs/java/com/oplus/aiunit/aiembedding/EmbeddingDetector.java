// Stand-in for the AI unit SDK's text-embedding detector (com.oplus.aiunit.aiembedding.
// EmbeddingDetector). The embedding model is a device service that is absent here, so the vector
// of a text is computed from the text itself: its characters, character pairs and latin words are
// hashed into a fixed-size vector (signed feature hashing) that is L2-normalized, so texts that
// share words come out close; the sparse weights are the term frequencies of the same features.
package com.oplus.aiunit.aiembedding;

import android.content.Context;
import com.oplus.aiunit.core.LocalUnits;
import com.oplus.aiunit.core.base.BaseAiUnit;
import com.oplus.aiunit.core.base.BaseDetector;
import com.oplus.aiunit.core.base.OutputSlot;
import com.oplus.aiunit.core.protocol.common.ErrorCode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmbeddingDetector extends BaseDetector<BaseAiUnit, OutputSlot> {
    public static final String NAME = "ai_text_embedding";
    static final int VECTOR_SIZE = 256;
    private static final int SPARSE_SIZE = 30000;

    public EmbeddingDetector(Context context) {
        super(context, NAME);
    }

    @Override
    public ErrorCode process(BaseAiUnit input, OutputSlot output) {
        String method = input.getParam("method");
        try {
            if ("method_process".equals(method)) {
                JSONArray texts = new JSONObject(input.getInputJson()).getJSONArray("inputs");
                JSONArray vectors = new JSONArray();
                JSONArray weights = new JSONArray();
                for (int i = 0; i < texts.length(); i++) {
                    Map<Integer, Integer> counts = new LinkedHashMap<>();
                    float[] vector = new float[VECTOR_SIZE];
                    for (String feature : features(texts.getString(i))) {
                        int h = feature.hashCode();
                        vector[Math.floorMod(h, VECTOR_SIZE)] += ((h >>> 16) & 1) == 0 ? 1f : -1f;
                        counts.merge(Math.floorMod(h, SPARSE_SIZE), 1, Integer::sum);
                    }
                    vectors.put(toJson(normalize(vector)));
                    weights.put(toWeights(counts));
                }
                output.setResult(new JSONObject().put("outpus", vectors).put("sparseWeights", weights).toString());
                return ErrorCode.kErrorNone;
            }
            String answer = answer(method);
            if (answer == null) return ErrorCode.kErrorNotSupport;
            output.setResult(answer);
            return ErrorCode.kErrorNone;
        } catch (JSONException e) {
            return ErrorCode.kErrorInvalidParam;
        }
    }

    private static String answer(String method) throws JSONException {
        if (method == null) return null;
        switch (method) {
            case "method_get_version": return LocalUnits.VERSION;
            case "method_get_vector_size": return String.valueOf(VECTOR_SIZE);
            case "method_get_max_array_size": return "200";
            case "method_get_recommend_threshold": return "0.5";
            case "method_get_min_threshold": return "0.3";
            case "method_get_max_threshold": return "0.9";
            case "method_support_language": return new JSONArray().put("zh-CN").put("en").toString();
            case "method_threshold_config": return new JSONObject().put("key_embedding_weight", 1)
                    .put("key_sparse_weight", 0).put("key_final_threshold", 0.5).toString();
            default: return null;
        }
    }

    /** Single characters and character pairs of the text (letters and digits), plus its latin words. */
    static List<String> features(String text) {
        List<String> out = new ArrayList<>();
        String t = text.toLowerCase(Locale.ROOT);
        StringBuilder word = new StringBuilder();
        char prev = 0;
        for (int i = 0; i <= t.length(); i++) {
            char c = i < t.length() ? t.charAt(i) : ' ';
            if (Character.isLetterOrDigit(c)) {
                out.add(String.valueOf(c));
                if (prev != 0) out.add("" + prev + c);
                prev = c;
                if (c < 0x80) word.append(c);
            } else {
                prev = 0;
            }
            if ((c >= 0x80 || !Character.isLetterOrDigit(c)) && word.length() > 1) {
                out.add("w:" + word);
            }
            if (c >= 0x80 || !Character.isLetterOrDigit(c)) word.setLength(0);
        }
        return out;
    }

    private static float[] normalize(float[] v) {
        double sum = 0;
        for (float x : v) sum += x * x;
        if (sum > 0) {
            float norm = (float) Math.sqrt(sum);
            for (int i = 0; i < v.length; i++) v[i] /= norm;
        }
        return v;
    }

    private static JSONArray toJson(float[] v) throws JSONException {
        JSONArray a = new JSONArray();
        for (float x : v) a.put((double) x);
        return a;
    }

    private static JSONObject toWeights(Map<Integer, Integer> counts) throws JSONException {
        int total = 0;
        for (int n : counts.values()) total += n;
        JSONObject o = new JSONObject();
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            o.put(String.valueOf(e.getKey()), (double) e.getValue() / total);
        }
        return o;
    }
}

// Stand-in for the on-device AI unit service behind com.oplus.aiunit.core (a device service that
// is absent here): the units the app calls, run in process and answering from their input.
//  - "full_search_llm" (local search): the answer to a search request is streamed back through the
//    request's messenger, built from the request (the text of the documents it carries, in their
//    text content or, without one, in their metadata (a memory's title, summary and text; a bill's
//    fields), those sharing the most words with the query first, else its query); it cites them as
//    the app maps a cited item back (data type and doc id; a bill, which carries no doc id, by its
//    bill id); a bill Q&A request (the billsDetails of its billPreProcessData) is answered
//    the same way from its bills, each cited as the bill Q&A flow maps it back: chunk id = bill id,
//    doc id = the bill's place in the request; stopping is accepted;
//    the bill binary classification ({requestID, query} -> {code, data:{is_billing}}) decides from the
//    question's words: a question naming spending, income or a price (SPENDING_WORDS) is about bills;
//    the bill intent classification is not supported here and says so (the app then keeps its own intent).
//  - "extract": keywords of the text, by HanLP's keyword extraction.
//  - "ai_caption_card": recognizes no card in an image (empty result).
//  - the text embedding and text review units run in their own detector/client
//    (com.oplus.aiunit.aiembedding.EmbeddingDetector, com.oplus.aiunit.antispam.client.AntiSpamClient).
package com.oplus.aiunit.core;

import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.seg.common.Term;
import com.oplus.aiunit.aiembedding.EmbeddingDetector;
import com.oplus.aiunit.antispam.client.AntiSpamClient;
import com.oplus.aiunit.core.base.BaseAiUnit;
import com.oplus.aiunit.core.base.OutputSlot;
import com.oplus.aiunit.core.callback.IAIMessenger;
import com.oplus.aiunit.core.protocol.common.ErrorCode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalUnits {
    public static final String VERSION = "1.0.0";
    private static final List<String> UNITS =
            Arrays.asList("full_search_llm", "extract", "ai_caption_card", EmbeddingDetector.NAME, AntiSpamClient.detectName);
    /** Words of spending and income: a question holding one is about bills. */
    private static final List<String> SPENDING_WORDS = Arrays.asList("花", "钱", "消费", "支出", "收入", "账单", "付款",
            "支付", "开销", "金额", "价格", "转账", "工资", "报销", "spend", "spent", "cost", "paid", "pay", "bill",
            "expense", "income", "money", "price");

    private LocalUnits() {
    }

    public static boolean isSupported(String name) {
        return UNITS.contains(name);
    }

    public static ErrorCode process(String name, BaseAiUnit input, OutputSlot output) {
        try {
            switch (name) {
                case "full_search_llm":
                    return localSearch(input, output);
                case "extract":
                    return extract(input, output);
                case "ai_caption_card":
                    output.setResult("method_get_version".equals(input.getParam("method"))
                            ? VERSION : new JSONObject().put("outpus", new JSONArray()).toString());
                    return ErrorCode.kErrorNone;
                default:
                    return fail(output, ErrorCode.kErrorNotSupport, name + " not supported");
            }
        } catch (JSONException e) {
            return fail(output, ErrorCode.kErrorInvalidParam, e.getMessage());
        }
    }

    private static ErrorCode fail(OutputSlot output, ErrorCode code, String msg) {
        output.framePackage().setError(code.value(), msg);
        return code;
    }

    private static ErrorCode extract(BaseAiUnit input, OutputSlot output) throws JSONException {
        if (input.getParam("plugin_version") != null) {
            output.setResult(VERSION);
            return ErrorCode.kErrorNone;
        }
        String text = input.getParam("keywords_extract");
        if (text == null) return fail(output, ErrorCode.kErrorInvalidParam, "no text");
        JSONObject result = new JSONObject();
        result.put("result", new JSONArray(HanLP.extractKeyword(text, 10)));
        result.put("errorCode", 0);
        output.setResult(result.toString());
        return ErrorCode.kErrorNone;
    }

    private static ErrorCode localSearch(BaseAiUnit input, OutputSlot output) throws JSONException {
        String method = input.getParam("custom::method");
        if ("method_get_config".equals(method)) {
            output.setResult(new JSONObject().put("version", VERSION).toString());
            return ErrorCode.kErrorNone;
        }
        if ("method_stop_search".equals(method)) {
            return ErrorCode.kErrorNone;
        }
        if ("method_bill_binary_classification".equals(method)) {
            JSONObject classify = new JSONObject(input.getInputJson());
            String question = classify.optString("query").toLowerCase();
            boolean billing = SPENDING_WORDS.stream().anyMatch(question::contains);
            output.setResult(new JSONObject().put("code", 0).put("message", "").put("data", new JSONObject()
                    .put("is_billing", billing).put("requestID", classify.optString("requestID"))).toString());
            return ErrorCode.kErrorNone;
        }
        if (!"method_request_search".equals(method)) {
            return fail(output, ErrorCode.kErrorNotSupport, method + " not supported");
        }
        String request = input.getInputJson();
        IAIMessenger messenger = input.getMessenger();
        if (request == null || messenger == null) return fail(output, ErrorCode.kErrorInvalidParam, "no request");
        JSONObject json;
        try {
            json = new JSONObject(request);
        } catch (JSONException e) {
            json = new JSONObject().put("query", request);
        }
        String requestId = json.optString("requestID", json.optString("requestId", ""));
        // The answer is built from the request: the text of the documents it carries (up to three),
        // or, without documents, its query; it cites those documents (id, data type, chunk id).
        StringBuilder answer = new StringBuilder();
        JSONArray docIds = new JSONArray();
        JSONArray dataTypes = new JSONArray();
        JSONArray chunkIds = new JSONArray();
        JSONArray chunks = json.optJSONArray("chunks");
        // a bill Q&A request: its documents are the bills of its pre-processed intents
        JSONArray intents = json.optJSONArray("billPreProcessData");
        boolean billQA = intents != null;
        for (int i = 0; billQA && i < intents.length(); i++) {
            JSONArray bills = intents.getJSONObject(i).optJSONArray("billsDetails");
            for (int j = 0; bills != null && j < bills.length(); j++) {
                if (chunks == null) chunks = new JSONArray();
                chunks.put(bills.getJSONObject(j).put("place", chunks.length()));
            }
        }
        // the documents sharing the most words with the query come first
        List<JSONObject> ordered = new ArrayList<>();
        for (int i = 0; chunks != null && i < chunks.length(); i++) {
            if (chunks.optJSONObject(i) != null) ordered.add(chunks.optJSONObject(i));
        }
        String query = json.optString("query");
        List<String> words = Arrays.asList(query.toLowerCase().split("\\W+"));
        // Chinese has no spaces between words: its words are those of HanLP's segmentation
        List<String> hanWords = new ArrayList<>();
        for (Term term : HanLP.segment(query)) {
            if (term.word.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)) {
                hanWords.add(term.word);
            }
        }
        Map<JSONObject, Long> shared = new HashMap<>();
        for (JSONObject c : ordered) {
            String text = textOf(c);
            shared.put(c, Arrays.stream(text.toLowerCase().split("\\W+")).distinct().filter(words::contains).count()
                    + hanWords.stream().distinct().filter(text::contains).count());
        }
        ordered.sort(Comparator.comparingLong((JSONObject c) -> shared.get(c)).reversed());
        for (int i = 0; i < ordered.size() && docIds.length() < 3; i++) {
            JSONObject chunk = ordered.get(i);
            String text = textOf(chunk);
            if (text.isEmpty()) continue;
            if (answer.length() > 0) answer.append('\n');
            answer.append(text);
            JSONObject metadata = chunk.optJSONObject("metadata");
            if (!chunk.has("docID") && chunk.has("billId")) {
                // a bill: cited by its bill id, which the app maps back to the bill (in the bill Q&A
                // flow, with its place in the request as doc id)
                docIds.put(billQA ? chunk.optString("place") : chunk.optString("billId"));
                dataTypes.put("bill");
                chunkIds.put(chunk.optString("billId"));
                continue;
            }
            docIds.put(chunk.optString("docID"));
            dataTypes.put(chunk.optString("dataType"));
            chunkIds.put(metadata == null ? "" : metadata.optString("chunkID"));
        }
        if (answer.length() == 0) answer.append(json.optString("query", request));
        new Thread(() -> stream(messenger, requestId, answer.toString(), docIds, dataTypes, chunkIds), "LocalSearchUnit").start();
        return ErrorCode.kErrorNone;
    }

    /**
     * The text a document carries: its text content, else what its metadata holds (a memory's title,
     * summary and text); a bill, sent as its own fields, by its merchant, product, category, amount,
     * time and the summary of the memory it belongs to.
     */
    private static String textOf(JSONObject chunk) {
        String text = chunk.optString("textContent");
        if (!text.isEmpty()) return text;
        JSONObject metadata = chunk.optJSONObject("metadata");
        List<String> keys = metadata != null ? Arrays.asList("title", "summary", "dataText")
                : Arrays.asList("merchant_name", "product_name", "category", "amount", "time", "associateMemorySummary");
        JSONObject fields = metadata != null ? metadata : chunk;
        StringBuilder joined = new StringBuilder();
        for (String key : keys) {
            String value = fields.optString(key);
            if (value.isEmpty() || value.equals("null")) continue;
            if (joined.length() > 0) joined.append(' ');
            joined.append(value);
        }
        return joined.toString();
    }

    /** Sends the answer as one "message" packet and then "messageFinished" with the whole text. */
    private static void stream(IAIMessenger messenger, String requestId, String answer, JSONArray docIds,
                               JSONArray dataTypes, JSONArray chunkIds) {
        try {
            JSONObject delta = new JSONObject().put("content", answer);
            JSONObject choice = new JSONObject().put("delta", delta).put("stage", "answer");
            JSONObject message = new JSONObject().put("event", "message").put("data", new JSONObject()
                    .put("requestID", requestId).put("choices", new JSONArray().put(choice)));
            JSONObject finished = new JSONObject().put("event", "messageFinished").put("data", new JSONObject()
                    .put("requestID", requestId).put("code", 0).put("msg", "").put("outputText", answer)
                    .put("docID", docIds).put("dataType", dataTypes).put("chunkID", chunkIds));
            send(messenger, "message", message.toString());
            send(messenger, "messageFinished", finished.toString());
        } catch (JSONException | android.os.RemoteException e) {
            android.util.Log.e("LocalUnits", "stream failed", e);
        }
    }

    private static void send(IAIMessenger messenger, String event, String json) throws android.os.RemoteException {
        FramePackage fp = new FramePackage();
        fp.setParam("custom::event_type", event);
        fp.setParam("package::json_result", json);
        messenger.send(fp);
    }
}

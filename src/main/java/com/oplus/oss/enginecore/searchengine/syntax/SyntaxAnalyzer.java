/*
 * Turns the raw request string of a search context into a validated SyntaxRequest and attaches
 * recall strategies to it. analyze parses the JSON, validates it, stores the result on the
 * context, then picks a strategy provider from search type and region and lets it replace the
 * request's strategies if it returns any. The params digest is set last from the same parsed JSON.
 * Invalid input ends in IllegalRequestArgumentException carrying a numeric code.
 */
package com.oplus.oss.enginecore.searchengine.syntax;

import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.searchplugin.AISearchRecallStrategyFactory;
import com.oplus.oss.enginecore.searchengine.searchplugin.BuiltInRecallStrategyFactory;
import com.oplus.oss.enginecore.searchengine.searchplugin.RecallStrategyProvider;
import com.oplus.oss.enginecore.searchengine.searchplugin.SniffingRecallStrategyFactory;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyntaxAnalyzer {
    private static final String TAG = "SyntaxAnalyzer";

    public static SyntaxRequest analyze(SearchContext context) {
        JSONObject jsonRequest;
        try {
            jsonRequest = new JSONObject(context.getRequest());
        } catch (JSONException e) {
            String msg = "process request json fail, json format not legal";
            // Code 7 marks a request that is not JSON at all; later validation failures use 5 or
            // 8.
            throw new IllegalRequestArgumentException(msg, 7);
        }

        SyntaxRequest result = parseAndValidate(jsonRequest);
        // The request is placed on the context before the provider is created and asked for
        // strategies.
        context.setSyntaxRequest(result);

        RecallStrategyProvider recallStrategyProvider = createProvider(context);
        List<BaseRecallStrategy> strategies = recallStrategyProvider.provideStrategies(context);
        // A null or empty list keeps whatever strategies the parsed request already had.
        if (strategies != null && !strategies.isEmpty()) {
            result.setRecallStrategies(strategies);
        }
        context.setParamsDigest(jsonRequest);

        return result;
    }

    public static RecallStrategyProvider createProvider(SearchContext context) {
        String searchType = context.getSearchType();
        String region = OSSConfig.getInstance().getRegion();
        // Branch order settles overlaps: a keyword search in region "export" gets the built-in
        // factory, any other search type in that region gets the AI factory, so "sniffing" in
        // "export" also yields the AI factory; elsewhere "ai" maps to AI, the two sniffing types
        // to sniffing, and the rest to built-in.
        if ("keyword".equals(searchType)
                && "export".equals(region)) {
            return new BuiltInRecallStrategyFactory();
        } else if ("ai".equals(searchType)
                || "export".equals(region)) {
            return new AISearchRecallStrategyFactory();
        } else if ("sniffing".equals(searchType)
                || "sniffing_condition".equals(searchType)) {
            return new SniffingRecallStrategyFactory();
        } else {
            return new BuiltInRecallStrategyFactory();
        }
    }

    public static SyntaxRequest parseAndValidate(JSONObject jsonObject) {
        final SyntaxRequest syntaxRequest = GsonHelper.syntaxGson.fromJson(jsonObject.toString(), SyntaxRequest.class);
        if (syntaxRequest == null) {
            String msg = String.format("convert json to object fail, json[%s]", DmpLog.sanitize(jsonObject));
            DmpLog.error(TAG, msg);
            // Code 8 covers both a failed conversion and an empty keyword; the request is
            // sanitized before it is logged.
            throw new IllegalRequestArgumentException(msg, 8);
        }

        String indexName = syntaxRequest.getIndex();
        if (!OSSConfig.getInstance().isResourceSupported(indexName)) {
            String msg = String.format("index[%s] not support, can not process this request[%s]", indexName,
                    DmpLog.sanitize(jsonObject));
            DmpLog.error(TAG, msg);
            // Code 5 marks an index name the configuration does not support.
            throw new IllegalRequestArgumentException(msg, 5);
        }

        String query = syntaxRequest.getKeyword();
        // Only space characters are stripped, so a keyword made only of spaces is rejected while
        // one made of tabs passes this check.
        if (TextUtils.isEmpty(query) || TextUtils.isEmpty(query.replace(" ", ""))) {
            String msg = String
                    .format("query[%s] is empty, can not process this request[%s]", query,
                            DmpLog.sanitize(jsonObject));
            DmpLog.error(TAG, msg);
            throw new IllegalRequestArgumentException(msg, 8);
        }

        return syntaxRequest;
    }

    public static class SearchStrategyDeserializer implements com.google.gson.JsonDeserializer<JSONObject> {
        @Override
        public JSONObject deserialize(com.google.gson.JsonElement json, Type typeOfT,
                com.google.gson.JsonDeserializationContext context) throws JsonParseException {
            // getAsJsonObject accepts only a JSON object; the Gson tree is copied into org.json by
            // serializing and reparsing it, and a parse failure returns null.
            com.google.gson.JsonElement object = json.getAsJsonObject();
            try {
                return new JSONObject(object.toString());
            } catch (JSONException e) {
                //ignore
            }

            return null;
        }
    }
}

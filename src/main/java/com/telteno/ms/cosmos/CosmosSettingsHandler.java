/*
 * JSON callback that parses the settings response with Gson and takes its merged_values section.
 * It passes that section to each registered value handler in list order. A null body, a null parse
 * result or any handler returning false is reported as a JSONException.
 */
package com.telteno.ms.cosmos;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import com.google.gson.internal.Primitives;
import app.core.JsonCallback;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;

public class CosmosSettingsHandler implements JsonCallback {

    private final List<ICosmosValuesHandler> receivers;

    CosmosSettingsHandler(List<ICosmosValuesHandler> pReceivers)
    {
        // Rejects a null list at construction, so onJsonReceived can iterate without further
        // checks.
        if (pReceivers == null) {
            throw new NullPointerException("pReceivers");
        }
        receivers = pReceivers;
    }

    @Override
    public final void onJsonReceived(String data) throws JSONException {
        GsonBuilder builder = new GsonBuilder();
        // Maps camelCase fields to snake_case keys; for example, mergedValues reads merged_values.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson mapper = builder.create();

        Reader reader = data == null ? null : new StringReader(data);
        CosmosValues result = reader == null ? null : (CosmosValues)mapper.fromJson(reader, CosmosValues.class);

        if (result == null) {
            throw new JSONException("Failed to parse settings");
        }
        // wrap returns CosmosValues.class unchanged for a non-primitive type, so this is a plain
        // checked cast. mergedValues is null when the key is absent, and the handlers then receive
        // null.
        CosmosMergedValues settings = Primitives.wrap(CosmosValues.class).cast(result).mergedValues;
        for(ICosmosValuesHandler handler : receivers)
        {
            // Stops at the first handler that returns false, so later handlers do not see this
            // response.
            if(!handler.handle(settings))
            {
                throw new JSONException("Failed to parse settings");
            }
        }
    }

    /**
     * Holds only the top-level section that is read. Gson ignores the response's other keys.
     */
    public class CosmosValues
    {
        CosmosMergedValues mergedValues;
    }
}

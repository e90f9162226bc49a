package com.telteno.ms.cosmos;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import app.core.ClassCaster;
import app.core.JsonCallback;
import core.JsonMapper;
import core.JsonMapperBuilder;
import core.NamingStrategy;

import org.json.JSONException;

public class CosmosSettingsHandler implements JsonCallback {

    private final List<ICosmosValuesHandler> receivers;

    /**
     * A null list is rejected at construction rather than when the first response arrives.
     */
    CosmosSettingsHandler(List<ICosmosValuesHandler> pReceivers)
    {
        if (pReceivers == null) {
            throw new NullPointerException("pReceivers");
        }
        receivers = pReceivers;
    }

    @Override
    public final void onJsonReceived(String data) throws JSONException {
        JsonMapperBuilder builder = new JsonMapperBuilder();
        builder.namingStrategy = NamingStrategy.LOWER_CASE_WITH_UNDERSCORES;
        JsonMapper mapper = builder.build();

        // Null data gives a null result without a parse attempt.
        Reader reader = data == null ? null : new StringReader(data);
        CosmosValues result = reader == null ? null : (CosmosValues)mapper.readValue(reader, CosmosValues.class);

        CosmosMergedValues settings = ClassCaster.forClass(CosmosValues.class).cast(result).mergedValues;
        // Every handler receives the same merged values. The first that returns false stops the
        // rest and surfaces as a JSONException.
        for(ICosmosValuesHandler handler : receivers)
        {
            if(!handler.handle(settings))
            {
                throw new JSONException("Failed to parse settings");
            }
        }
    }

    public class CosmosValues
    {
        CosmosMergedValues mergedValues;
    }
}

package com.telteno.ms.cosmos;

/**
 * Applies one part of the merged Cosmos settings; false stops the update.
 */
public interface ICosmosValuesHandler {
    boolean handle(CosmosMergedValues values);
}

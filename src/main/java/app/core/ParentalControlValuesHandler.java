package app.core;

import com.telteno.ms.cosmos.CosmosMergedValues;
import com.telteno.ms.cosmos.ICosmosValuesHandler;
import com.telteno.parentalcontrol.ParentalControlSettings;

/**
 * The web-content part of the merged Cosmos settings: content filtering on or off and the
 * allowed categories, applied to the parental-control settings.
 */
public final class ParentalControlValuesHandler implements ICosmosValuesHandler {
    @Override
    public boolean handle(CosmosMergedValues values) {
        CosmosMergedValues.Common.Content content = values.common.content;
        return content == null
                || ParentalControlSettings.getInstance().applyFlags(content.enabled, content.allowedCategories);
    }
}

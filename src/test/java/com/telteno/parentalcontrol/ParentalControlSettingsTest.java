package com.telteno.parentalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telteno.ms.reputation.OrspCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Web-category settings before sign-in: the defaults and the local choices decide the
 * blocked categories (the Cosmos map after sign-in is in CosmosAppControlSettingsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlSettingsTest {

    @Test
    public void localCategoryChoicesDecideTheBlockedCategories() {
        ParentalControlSettings settings = ParentalControlSettings.getInstance();
        String adult = OrspCommon.OrspCategory.ADULT.key;
        String news = OrspCommon.OrspCategory.NEWS.key;

        assertTrue(settings.getBlockedCategories().contains(adult));
        assertFalse(settings.getBlockedCategories().contains(news));
        assertEquals(1, settings.getCode(news));

        settings.putFlag(news, false);

        assertEquals(0, settings.getCode(news));
        assertTrue(settings.getBlockedCategories().contains(news));
    }
}

package com.telteno.parentalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: web-category settings that browsing protection blocks by. */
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

    @Test
    public void afterSignInTheRemoteCategoryMapDecides() {
        ParentalControlSettings settings = ParentalControlSettings.getInstance();
        ApplicationSettings.getInstance().putBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, true);
        Map<String, Boolean> remote = new HashMap<>();
        remote.put(OrspCommon.OrspCategory.GAMBLING.key, false);
        remote.put(OrspCommon.OrspCategory.ADULT.key, true);

        assertTrue(settings.applyFlags(true, remote));

        assertEquals(List.of(OrspCommon.OrspCategory.GAMBLING.key), settings.getBlockedCategories());
        assertEquals("the local map was emptied", -1, settings.getCode(OrspCommon.OrspCategory.NEWS.key));
    }
}

package com.telteno.ms.reputation;

import java.util.Locale;

/**
 * Web content categories of the reputation service.
 */
public final class OrspCommon {
    private OrspCommon() {
    }

    public enum OrspCategory {
        ADULT, DRUGS, ALCOHOL_AND_TOBACCO, ABORTION, CULTS, DISTURBING, OCCULTS, SELFHARM, GAMBLING,
        HACKING, ILLEGAL, WAREZ, VIOLENCE, HATE, DATING, SHOPPING, AUCTIONS, WEAPONS, MILITARY, NEWS,
        BLOGS, CHAT, FORUM, SOCIAL_NETWORKING, UNKNOWN;

        /** The category's name in the service's answers and in the stored category map. */
        public final String key = name().toLowerCase(Locale.US);
    }
}

/*
 * Gson data model for the merged settings document. It covers content filtering by allowed
 * categories, time rules made of weekly curfew ranges and daily quotas, and per-app control
 * entries kept in a map. The naming policy set in CosmosSettingsHandler maps Java field names from
 * snake_case JSON keys, so allowedCategories reads allowed_categories. The getDay helpers look up
 * a weekday field by its name through reflection.
 */
package com.telteno.ms.cosmos;

import java.util.Map;
import java.util.Vector;

import com.google.gson.annotations.SerializedName;

public class CosmosMergedValues {
    public Common common;

    public class Common {

        public Content content;
        public Time time;
        public Applications applications;

        public class Time {
            public boolean enabled;
            public Curfew curfew;
            public Quota quota;
            public class Curfew {
                public boolean enabled;
                public CurfewDay sunday;
                public CurfewDay monday;
                public CurfewDay tuesday;
                public CurfewDay wednesday;
                public CurfewDay thursday;
                public CurfewDay friday;
                public CurfewDay saturday;

                /**
                 * day must be the exact field name, such as "monday". Any other name, or null,
                 * makes getDeclaredField throw; the stack trace is printed and null is returned. A
                 * day absent from the JSON also yields null.
                 */
                public CurfewDay getDay(String day)
                {
                    CurfewDay result = null;
                    try
                    {
                        result = (CurfewDay) Curfew.class.getDeclaredField(day).get(this);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    return result;
                }

                public class CurfewDay {
                    public Vector<Range> ranges;
                    public class Range {
                        public int from;
                        public int until;
                    }
                }
            }
            public class Quota {
                public boolean enabled;
                public QuotaDay sunday;
                public QuotaDay monday;
                public QuotaDay tuesday;
                public QuotaDay wednesday;
                public QuotaDay thursday;
                public QuotaDay friday;
                public QuotaDay saturday;

                /**
                 * Same lookup as Curfew.getDay: by field name, returning null for an unknown name
                 * or a missing day.
                 */
                public QuotaDay getDay(String day)
                {
                    QuotaDay result = null;
                    try
                    {
                        result = (QuotaDay) Quota.class.getDeclaredField(day).get(this);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    return result;
                }

                public class QuotaDay
                {
                    public boolean enabled;
                    public int duration;
                }
            }
        }
        public class Content {
            public boolean enabled;
            public Map<String, Boolean> allowedCategories;
        }

        public class Applications {
            public Control control;
            public class Control {

                public boolean enabled;
                public boolean allow_unknown;
                /**
                 * Apps are keyed by a string taken from the JSON. Each entry also carries its own
                 * package id.
                 */
                public Map<String, ControlApp> map;
                public class ControlApp {
                    public boolean allowed;
                    public boolean time_limited;
                    /**
                     * The JSON key is package, a reserved word in Java, so the field needs another
                     * name. This explicit mapping takes precedence over the snake_case naming
                     * policy.
                     */
                    @SerializedName(value = "package")
                    public String packageId;
                }
            }
        }
    }
}

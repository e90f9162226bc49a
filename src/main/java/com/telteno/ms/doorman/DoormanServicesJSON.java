/*
 * Data shape that Gson fills from the Doorman token in DoormanHelper, holding license state,
 * denied API names and per-API settings for dis2 analytics.
 */
package com.telteno.ms.doorman;

import java.util.ArrayList;
import java.util.HashMap;

public class DoormanServicesJSON {
    public class License {
        public class Service {
            public class LicenseStatus {
                public String state;
                public String expires;
            }
            public class Dis2 {
                public LicenseStatus analytics;
            }
            public Dis2 dis2;
        }
        public String expires;
        public String state;
        public Service service;
    }
    public class AllowedApis {
        public class Dis2 {
            public class Analytics {
                public int ttl;
                /**
                 * Under the parser's underscore naming policy, this field is read from the JSON
                 * key service_url.
                 */
                public String serviceUrl;
                public HashMap<String, String> params;
                public HashMap<String, String> headers;
            }
            public Analytics analytics;
        }
        public Dis2 dis2;
    }
    public License license;
    /**
     * These names already contain underscores and no capitals, so the naming policy reads them
     * from keys with the same spelling.
     */
    public ArrayList<String> denies_apis;
    public AllowedApis allowed_apis;
}

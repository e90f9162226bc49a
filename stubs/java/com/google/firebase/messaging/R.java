// Not Firebase: the app-info record (source, tenant, language, brand, base tenant) the upstream analytics code keeps under this name.
package com.google.firebase.messaging;

public final class R {
    private R() {
    }

    /** App info sent with the upstream analytics records. */
    public static final class if_ {
        public String ॱ;
        public String ˏ;
        public String ˎ;
        public String ˋ;
        public String ˊ;

        public if_() {
        }

        public if_(if_ other) {
            this(other.ॱ, other.ˏ, other.ˎ);
            ˋ = other.ˋ;
            ˊ = other.ˊ;
        }

        public if_(String source, String tenantId, String language) {
            ॱ = source;
            ˏ = tenantId;
            ˎ = language;
        }
    }
}

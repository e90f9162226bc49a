/*
 * Holds an install record's type and referrer as a fixed pair; the outer class only groups
 * Payload.
 */
package app.core;

/**
 * The upstream "install" record.
 */
public final class InstallEvent {
    private InstallEvent() {
    }

    public static final class Payload {
        public final String type;
        public final String referrer;

        public Payload(String type, String referrer) {
            this.type = type;
            this.referrer = referrer;
        }
    }
}

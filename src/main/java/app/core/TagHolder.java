package app.core;

public final class TagHolder {
    /**
     * Shared marker instance. The byte argument is ignored.
     */
    public static final HolderTag marker = new HolderTag((byte) 0);

    public static final class HolderTag {
        private HolderTag() {
        }

        public HolderTag(byte b) {
            this();
        }
    }
}

package app.core;

/**
 * One time-server client: the timekeeper it updates and the NTP timestamp decoding.
 */
public final class ClientInfo {
    /** Seconds from 1900-01-01 (NTP era) to 1970-01-01. */
    private static final long NTP_TO_UNIX_SECONDS = 2208988800L;

    public final Timekeeper timekeeper;

    public ClientInfo(Timekeeper timekeeper) {
        this.timekeeper = timekeeper;
    }

    /** The 64-bit NTP timestamp at offset in buffer, as Java milliseconds. */
    public static long ntpToMillis(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        return (seconds - NTP_TO_UNIX_SECONDS) * 1000L + (fraction * 1000L) / 0x100000000L;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }
}

/*
 * Holds a major.minor.patch version. parse splits on the first two dots and clamps negative parts
 * to 0, returning null for null input, fewer than two dots or a non-integer part. toString joins
 * the three numbers back with dots.
 */
package app.core;

public final class Version {
    int major;
    int minor;
    int patch;

    @Override
    public final String toString() {
        return new StringBuilder().append(Integer.toString(this.major)).append(".").append(Integer.toString(this.minor)).append(".").append(Integer.toString(this.patch)).toString();
    }

    public static Version parse(String str) {
        if (str == null) {
            return null;
        }
        Version version = new Version();
        int indexOf = str.indexOf(46);
        if (indexOf == -1) {
            return null;
        }
        try {
            int parseInt = Integer.parseInt(str.substring(0, indexOf));
            version.major = parseInt > 0 ? parseInt : 0;
            String substring = str.substring(indexOf + 1);
            int indexOf2 = substring.indexOf(46);
            if (indexOf2 == -1) {
                return null;
            }
            int parseInt2 = Integer.parseInt(substring.substring(0, indexOf2));
            version.minor = parseInt2 > 0 ? parseInt2 : 0;
            int parseInt3 = Integer.parseInt(substring.substring(indexOf2 + 1));
            version.patch = parseInt3 > 0 ? parseInt3 : 0;
        } catch (NumberFormatException e) {
            return null;
        }
        return version;
    }
}

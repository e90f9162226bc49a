package core;

/**
 * Writes an activation code in groups of four characters separated by '-', as "ABCD-1234-EFGH".
 */
public final class ActivationCodeFormatter {
    private ActivationCodeFormatter() {
    }

    public static String format(String code) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                out.append('-');
            }
            out.append(code.charAt(i));
        }
        return out.toString();
    }
}

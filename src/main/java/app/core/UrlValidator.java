package app.core;

import com.telteno.ms.ui.UiHelper;

/**
 * Checks an activation code before it is sent to the update server: three groups of four capital
 * letters or digits, hyphens optional (UiHelper.activationCodePattern, as the code dialogs check).
 */
public final class UrlValidator {
    private UrlValidator() {
    }

    public static boolean isValid(String code) {
        return code != null && UiHelper.activationCodePattern.matcher(code).matches();
    }
}

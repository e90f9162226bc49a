/*
 * Logs a successful token registration with ProtectionManager, always marking it as unchanged
 * (false); UpdateManager uses it after tenant provisioning.
 */
package app.core;

final class UpdateManagerCallback implements SuccessListener {
    private UpdateManager owner;

    UpdateManagerCallback(UpdateManager updateManager) {
        this.owner = updateManager;
    }

    @Override
    public final void onSuccess(Object obj) {
        TokenResult registrationResult = (TokenResult) obj;
        ProtectionManager.getInstance().logRegistration(false, registrationResult.getToken());
    }
}

package app.core;

final class UpdateManagerCallback implements SuccessListener {
    private UpdateManager owner;

    UpdateManagerCallback(UpdateManager updateManager) {
        this.owner = updateManager;
    }

    @Override
    public final void onResult(Object obj) {
        RegistrationResult registrationResult = (RegistrationResult) obj;
        ProtectionManager.getInstance().logRegistration(false, registrationResult.getToken());
    }
}

package app.core;

/**
 * onActivated passes values to be stored. onResult only reports whether the attempt succeeded.
 */
public interface ActivationCallback {
    /** Returns result of the activation attempt and requests to store the
     * settings.
     * 
     * @param activationCode the activation code.
     * @param email the e-mail address or <code>null</code>.
     * @param username account username or <code>null</code>.
     * @param password account password or <code>null</code>.
     */
    public void onActivated(String activationCode, String email, String username, String password);
    
    /** Returns the result of the activation attempt.
     * 
     * @param success <code>true</code> if the activation attempt succeeded,
     * <code>false</code> otherwise.
     */
    public void onResult(boolean success);
}

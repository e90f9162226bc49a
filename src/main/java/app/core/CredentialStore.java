package app.core;

/**
 * Saving credentials and making them available are separate steps. setStored controls what
 * isStored reports.
 */
public interface CredentialStore {

    /** Saves credentials for future use
     */
    void saveCredentials( String username, String password, String options );

    /** Controls the availability of stored credentials.
     *
     * @param visible  New availability state of the stored credentials.
     */
    void setStored( boolean visible );

    /** Checks the availability of stored credentials.
     *
     * @return Whether stored credentials are available.
     */
    boolean isStored();
}

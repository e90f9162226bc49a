package app.core;

/**
 * The kinds of message the app exchanges with its update and settings servers.
 */
public enum MessageType {
    mmtUpdate,
    mmtUpdateGetCCRCredentials,
    mmtActivate,
    mmtLongKeyActivate,
    mmtRemoteSettingsDownload,
    mmtRemoteSettingsResponse,
    mmtSendGoogleCloudClientId
}

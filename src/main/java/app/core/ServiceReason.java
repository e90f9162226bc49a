package app.core;

/**
 * Reason passed along when starting or stopping core work.
 */
public enum ServiceReason {
  PUSH_BACKROUND,
  PUSH_FOREGROUND,
  COSMOS_REFRESH,
  /**
   * Used by the FCM registration service to start and stop core work.
   */
  ANTITHEFT_FINDER
}

package com.telteno.ms.ui.safelogin;

/**
 * States shared by the Safe Login activity, its view model and the URL utility.
 */
public final class SafeLoginCommon {

	private SafeLoginCommon() {
	}

	/** What the activation page is opened for. */
	public enum SafeLoginState {
		STATE_LOGIN,
		STATE_UPGRADE,
		STATE_UPGRADE_TO_GET_CCR_CREDENTIALS,
		STATE_SWITCH_USER,
		STATE_SHOW_HOMEPAGE
	}

	/** What the login screen currently shows; stored by name across recreation. */
	public enum UiState {
		STATE_LOADING_PAGE,
		STATE_START_ACTIVATION,
		STATE_ERROR,
		STATE_SHOW_PAGE,
		STATE_FINISH_UI,
		STATE_START_WELCOME_FINISH_UI,
		STATE_START_DIGIPARENTING_ACTIVATION_FINISH_UI
	}
}

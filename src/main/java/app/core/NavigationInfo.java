package app.core;

/**
 * One navigation of a browser view: the view, the URL, the reputation error code (0 when none;
 * -6 IMSI not allowed, -7 not activated, -8 subscription expired) and the URL category
 * (2 parental control, 3 malicious, 6 URL to sanitize).
 */
public final class NavigationInfo {
	private final ViewHandle viewHandle;
	private final String url;
	private final int errorCode;
	private final int category;

	public NavigationInfo(ViewHandle viewHandle, String url, int errorCode, int category) {
		this.viewHandle = viewHandle;
		this.url = url;
		this.errorCode = errorCode;
		this.category = category;
	}

	public ViewHandle getViewHandle() {
		return viewHandle;
	}

	public String getUrl() {
		return url;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getCategory() {
		return category;
	}
}

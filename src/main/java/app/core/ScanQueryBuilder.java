package app.core;

import java.util.Map;

/** base class for format dependent http cloudscan query builders */
public abstract class ScanQueryBuilder {
	/** returns the map of HTTP headers */
	public abstract Map<String, String> buildHeaders(String uniqueId, String objectName);

	/** returns the map of query key/values */
	public abstract Map<String, String> buildParams(String uniqueId, String objectName);

	public abstract void release();

	public abstract void reset();

	/**
	 *	<returns>
	 *		HTTP content (body) after POST
	 *	</returns>
	 *
	 *	<exception cref="NoServiceException"/>
	 *	<exception cref="RequestException"/>
	 */
	public abstract String execute(String uniqueId, String objectName) throws NoServiceException, RequestException;

	/**
	 * Read by appendFlag, so it must be non-null before appendParams runs.
	 */
	protected Settings2 settings;

	protected ScanQueryBuilder(final Settings2 settings) {
		this.settings = settings;
	}

	/** checks mode-level settings and flags to construct query path, params */
	public final void appendParams(final StringBuilder sb, final boolean test) {
		sb.append("/respmod");
		sb.append('?');
		sb.append("scan_riskware=1");
		sb.append('&');
		sb.append("scan_archives=0");

		appendFlag(sb, "allow_upstream_qos_component_telemetry", "ULSETT_a5");
		appendFlag(sb, "allow_upstream_qos_service_telemetry", "ULSETT_a6");
		appendFlag(sb, "allow_upstream_crash_trace", "ULSETT_a7");
		appendFlag(sb, "allow_upstream_crash_dump", "ULSETT_a8");
		appendFlag(sb, "allow_upstream_metadata", "ULSETT_a9");
		appendFlag(sb, "allow_upstream_application_files", "ULSETT_a10");

		// mark the query as a test call
		if(test)
			appendTestCall(sb, false);
	}

	/** queries handler for cloudscan test calls */
	public static final void appendTestCall(final StringBuilder sb, boolean init) {
		// '?' starts the query string; '&' joins onto a query that already exists.
		if(init)
			sb.append('?');
		else
			sb.append('&');

		sb.append("test_call=1");
	}

	/** checks mode-level setting to construct query param pair */
	private void appendFlag(final StringBuilder sb, final String name, final String key) {
		sb.append('&');
		sb.append(name);
		if(settings.getBoolean(key))
			sb.append("=1");
		else
			sb.append("=0");
	}

	/** map key/value Entry to join with appropriate delimeters */
	public static void appendMap(final StringBuilder path, final Map<String, String> params, boolean init) {
		for(final Map.Entry<String, String> kvp: params.entrySet()) {
			final String key = kvp.getKey();
			final String value = kvp.getValue();
			final String param = (key + '=' + value);

			if(init) {
				path.append('?');
				init = false;
			}
			else {
				path.append('&');
			}

			path.append(param);
		}
	}
}

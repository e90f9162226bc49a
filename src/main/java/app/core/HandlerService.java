package app.core;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.base.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles service-information intents and broadcasts the JSON result through Doorman.
 */
public final class HandlerService extends BaseIntentService {

	public static final ServiceTag marker = new ServiceTag((byte) 0);
	public static final class ServiceTag {
		private ServiceTag() {
		}

		/**
		 * The byte value is ignored. It only selects this public constructor.
		 */
		public ServiceTag(byte b) {
			this();
		}
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		Intrinsics.checkParameterIsNotNull(intent, "intent");

		String action = intent.getAction();
		Bundle extras = intent.getExtras();

		if (action == null) {
			return;
		}

		// Each case value must equal the hashCode of the string it then compares. The equals check
		// guards against hash collisions.
		switch (action.hashCode()) {
			case 0:
				if (action.equals("")) {
					return;
				}
				break;
			case 94374192:
				if (action.equals("action_get_service_information")) {
					// extras must be non-null, otherwise this check throws.
					Intrinsics.checkExpressionValueIsNotNull(extras, "extras");
					String doormanUrl = extras.getString("key_doorman_url");
					String user = extras.getString("key_simple_username");
					String password = extras.getString("key_simple_password");
					String ua = extras.getString("key_user_agent");
					String[] names = extras.getStringArray("key_service_names");
					int[] versions = extras.getIntArray("key_service_versions");

					// Every argument must be present and the two arrays must match in size.
					boolean isEmpty = true;
					CharSequence charSequence = doormanUrl;
					if (charSequence != null && charSequence.length() != 0) {
						isEmpty = false;
					}
					if (!isEmpty) {
						isEmpty = true;
						charSequence = user;
						if (charSequence != null && charSequence.length() != 0) {
							isEmpty = false;
						}
						if (!isEmpty) {
							isEmpty = true;
							charSequence = password;
							if (charSequence != null && charSequence.length() != 0) {
								isEmpty = false;
							}
							if (!isEmpty) {
								isEmpty = true;
								charSequence = ua;
								if (charSequence != null && charSequence.length() != 0) {
									isEmpty = false;
								}
								if (!isEmpty && names != null) {
									isEmpty = true;
									if (names.length != 0) {
										isEmpty = false;
									}
									if (!isEmpty && versions != null) {
										isEmpty = true;
										if (versions.length != 0) {
											isEmpty = false;
										}
										if (!isEmpty && names.length == versions.length) {
											// Pairs names[i] with versions[i]. A repeated name
											// keeps its last version.
											HashMap<String, Integer> services = new HashMap<String, Integer>();
											for (int i = 0, size = names.length; i < size; i++) {
												Map<String, Integer> servicesMap = services;
												String name = names[i];
												Intrinsics.checkExpressionValueIsNotNull(name, "serviceNames[i]");
												servicesMap.put(name, versions[i]);
											}

											// These null checks cannot fire after the emptiness
											// checks above. They only meet Kotlin's non-null
											// contract.
											if (doormanUrl == null) {
												Intrinsics.throwNpe();
											}
											AuthProvider auth = Doorman.config;
											TlsConnectionFactory factory = TlsConnectionFactory.getInstance();
											Intrinsics.checkExpressionValueIsNotNull(factory, "HttpsUrlConnectionFactory.getDefault()");
											if (ua == null) {
												Intrinsics.throwNpe();
											}
											R.aux requestConfig = new R.aux();
											if (user == null) {
												Intrinsics.throwNpe();
											}
											if (password == null) {
												Intrinsics.throwNpe();
											}
											ServiceInfoRequester requester = new ServiceInfoRequester(doormanUrl, auth, factory, ua, requestConfig, user, password);
											ServiceInfoRequester.ServiceInformationResult resp = requester.requestServices(services);
											JSONObject result = resp.getJsonObject();
											Doorman doorman = Doorman.Companion.getInstance();
											// Doorman.instance must be set before this runs,
											// otherwise a NullPointerException is thrown.
											if (doorman == null) {
												Intrinsics.throwNpe();
											}
											// A null JSON result is broadcast as null rather than
											// as text.
											doorman.broadcast(result != null ? result.toString() : null);
										} else {
											return;
										}
									} else {
										return;
									}
								} else {
									return;
								}
							} else {
								return;
							}
						} else {
							return;
						}
					} else {
						return;
					}
				}

		}
	}
}

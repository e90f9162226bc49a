/*
 * Feeds the app's tracking events into the UpstreamTracker analytics pipeline. The constructor
 * initializes UpstreamTracker, reports tenant language and license, and subscribes to logs,
 * settings and the Doorman service JSON, whose analytics URL and headers set the upstream
 * endpoint. TrackingHelper hands every event code and its positional arguments to onEvent. Under a
 * lock on this object, onEvent maps each code to a named record, tap, view, gauge or error. The
 * argument positions for each code are fixed by the callers, so changing one side means changing
 * the other. Codes with no case produce nothing here.
 */
package com.telteno.ms.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telteno.ms.doorman.DoormanHelper;
import com.telteno.ms.doorman.DoormanHelperListener;
import com.telteno.ms.doorman.DoormanServicesJSON;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.MainActivity;
import com.google.firebase.messaging.R;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import app.core.ErrorData;
import app.core.InfectionStatusMonitor;
import app.core.InstallEvent;
import app.core.LicenseInfo;
import app.core.Listener;
import app.core.ListenerHolder;
import app.core.Log2;
import app.core.ProtectionManager;
import app.core.Tracker;
import app.core.UpstreamRecord;
import app.core.UpstreamTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class DataPipelineTracker
		implements ITrackingHelper,
		Log2.LogListener, Listener, ListenerHolder.Listener {

    /**
     * Points UpstreamTracker at the analytics service URL and headers each time Doorman delivers
     * service JSON. The request for that JSON is made in the no-argument onEvent at the end of
     * this class.
     */
    private final DoormanHelperListener doormanListener = new DoormanHelperListener() {
		@Override
		public void onJsonReceived(DoormanServicesJSON services) {
			UpstreamTracker.configure(
					services.allowed_apis.dis2.analytics.serviceUrl,
					services.allowed_apis.dis2.analytics.headers);
		}
	};

	/**
	 * Records whether the one-time UpstreamTracker.start has run on the first ON_SHOW. It is read
	 * and written only inside the synchronized block in onEvent.
	 */
	private boolean initialized = false;

	/**
	 * Package-private so that TrackingHelper builds it. UpstreamTracker.init is called before
	 * reportTenantLanguage and reportLicense, which both record through UpstreamTracker.
	 */
	DataPipelineTracker(Context context) {
		Log2.register(this);
		UpstreamTracker.init(context);

		reportTenantLanguage();
		DoormanHelper.getInstance().listeners.add(doormanListener);
		reportLicense();
		ApplicationSettings.getInstance().addListener(this);
	}

	@Override
	public final void setDebug(boolean debug) {
		// TrackingHelper passes the TRACKING_ALLOWED setting here, so that setting switches
		// upstream sending on or off.
		UpstreamTracker.setEnabled(debug);
	}

	@Override
	public final void onEvent(int event, Object... args) {
		// Serializes callers, so two threads cannot both see initialized as false and start
		// UpstreamTracker twice.
		synchronized (this) {
			switch (event) {
			case TrackingHelper.ON_SHOW:
				// UpstreamTracker is started lazily, on the first shown activity, rather than in
				// the constructor.
				if (!initialized) {
					UpstreamTracker.start();
					initialized = true;
				}

				// args[0] must be the Activity, and TrackableActivity passes itself. Only
				// MainActivity produces a view event.
				Activity activity = (Activity) args[0];
				if (activity.getClass().equals(MainActivity.class)) {
					UpstreamTracker.send("msclient:view.main");
				}
				break;
			case TrackingHelper.ON_STANDBY:
				reportLicense();
				// Only the "automatic" reason adds the malware gauge; the "alive" send below
				// happens for any reason. Example: with 2 infected and 1 suspicious file, the
				// "malware" gauge carries av_infection_count 2 and av_pua_count 1.
				if ("automatic".equals(args[0])) {
					AbstractMap counters = new HashMap<>();
					InfectionStatusMonitor infectionStatus = ProtectionManager.getInstance().settingsHelper;
					counters.put("msclient.featurestatus.av_infection_count", infectionStatus.infectedCount);
					counters.put("msclient.featurestatus.av_pua_count", infectionStatus.suspiciousCount);
					UpstreamRecord.Gauge filesScanStatistics =
							new UpstreamRecord.Gauge("malware", counters);
					LinkedList<UpstreamRecord.Gauge> data = new LinkedList<UpstreamRecord.Gauge>();
					data.add(filesScanStatistics);
					// Sent with an empty first list and the one-gauge list as its data.
					UpstreamTracker.send(new LinkedList(), data);
				}
				UpstreamTracker.send("alive", null, null, true);
				break;
			case TrackingHelper.ON_LICENSE_UPDATED:
				reportLicense();
				break;
			case TrackingHelper.ON_LOG:
				// Report the error together with its message and stack trace
				try {
					// args[0] is the message and args[1] the Throwable. A wrong count or type
					// throws inside the try, so the log event is dropped without failing the
					// caller.
					String message = (String) args[0];
					Throwable exception = (Throwable) args[1];
					UpstreamTracker.reportError(new ErrorData(message, exception));
				} catch (Exception e) {
				}
				break;
			case TrackingHelper.ON_BROWSER_BLOCK_PAGE_SHOWN: {
				JSONObject data = new JSONObject();
				try {
					// The arguments are block type, browser name and the digi-parenting sign-in
					// flag, in the order SafeBrowserTracker supplies them.
					data.put("block_type", args[0]);
					data.put("blocked_browser", args[1]);
					data.put("digiparenting_enabled", args[2]);
				} catch (JSONException e) {
				}
				UpstreamTracker.record("msclient:view:browser", "block_page", data);
				} break;
			case TrackingHelper.AFTER_INSTALL_REFERRER_RECEIVED: {
				// TrackingHelper stores the referrer only when it is non-null, but this case sends
				// the install payload even when the referrer is null.
				Intent intent = (Intent) args[0];
				String referrer = intent.getStringExtra("referrer");
				UpstreamTracker.send(new InstallEvent.Payload("install", referrer));
				} break;
			case TrackingHelper.ON_REGISTRATION_COMPLETED: {
				JSONObject data = new JSONObject();
				try {
					data.put("type", "completed");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				UpstreamTracker.send("registration", data, null, true);
				} break;
			case TrackingHelper.ON_PUSH_NOTIFICATION_ACTION_BUTTON_TAPPED: {
				UpstreamTracker.recordTap(
						"msclient:view:dialog:push_notification",
						"action_button",
						buildPushNotificationJson(args));
				} break;
			case TrackingHelper.ON_PUSH_NOTIFICATION_CLOSE_BUTTON_TAPPED: {
				UpstreamTracker.recordTap(
						"msclient:view:dialog:push_notification",
						"close_button",
						buildPushNotificationJson(args));
				} break;
			case TrackingHelper.ON_PUSH_NOTIFICATION_BACK_KEY_PRESSED: {
				UpstreamTracker.recordTap(
						"msclient:view:dialog:push_notification",
						"back_button",
						buildPushNotificationJson(args));
				} break;
			case TrackingHelper.ON_PUSH_NOTIFICATION_TAPPED: {
				UpstreamTracker.recordTap(
						"msclient:system:push_notification",
						"notification",
						buildPushNotificationJson(args));
				} break;
			case TrackingHelper.ON_PUSH_NOTIFICATION_RECEIVED: {
				JSONObject data = new JSONObject();
				try {
					// String.valueOf plus Locale.US lower-casing turns "PROMO" into "promo" and a
					// null type into "null". args[1] is the opt-out value and args[2] the campaign
					// id.
					data.put("push_notification_type", String.valueOf(args[0]).toLowerCase(Locale.US));
					data.put("opt-out", args[1]);
					data.put("pns_campaign_id", args[2]);
				} catch (JSONException e) {
				}
				UpstreamTracker.send("msclient:push_notification:received", data, null, true);
			} break;
			case TrackingHelper.ON_PUSH_SERVICE_NOTIFICATION_RECEIVED: {
				// A non-empty id replaces the tracker identity, marks the status COMPLETED and
				// finishes UpstreamTracker. A null or empty id does nothing.
				String randomUuid = (String)args[0];
				if (!TextUtils.isEmpty(randomUuid)) {
					UpstreamTracker.setTracker(new Tracker(randomUuid));
					UpstreamTracker.setStatus(UpstreamTracker.Status.COMPLETED);
					UpstreamTracker.finish();
				}
			} break;
			case TrackingHelper.ON_USER_SEEN_TIME_LIMIT_POPUP: {
				JSONObject data = new JSONObject();
				try {
					data.put("digiparenting_enabled", args[0]);
				} catch (JSONException e) {
				}
				UpstreamTracker.send("msclient:parental_control:time_limit_reached", data, null, false);
			} break;
			case TrackingHelper.ON_USER_CLICK_ACCEPT_FOR_CHILD_USER: {
				UpstreamTracker.send("family_rules_enabled_child", null, null, false);
			} break;
			case TrackingHelper.ON_USER_CLICK_ACCEPT_FOR_ADULT_USER: {
				UpstreamTracker.send("family_rules_enabled_adult", null, null, false);
			} break;
			case TrackingHelper.ON_FAMILY_RULES_NOT_SUPPORTED: {
				UpstreamTracker.send("family_rules_not_supported", null, null, false);
			} break;
			case TrackingHelper.ON_COSMOS_PUSH_MSG_RECEIVED: {
				UpstreamTracker.send("msclient:digiparenting:cosmos_refresh_push_msg_received", new JSONObject(), null, false);
			} break;
			case TrackingHelper.ON_COSMOS_SET_DIGIPARENTING: {
				JSONObject data = new JSONObject();
				try {
					data.put("response_code", args[0]);
				} catch(JSONException e) {
				}
				UpstreamTracker.send("msclient:digiparenting:cosmos_settings_received", data, null, false);
			} break;
			case TrackingHelper.ON_SAFE_DIGI_PARENTING_SWITCH_INIT: {
				UpstreamTracker.send("msclient:view:digiparenting_switch_user_init");
			} break;
			case TrackingHelper.ON_SAFE_DIGI_PARENTING_SWITCH_FINISHED: {
				JSONObject data = new JSONObject();
				try {
					data.put("result", args[0]);
				} catch(JSONException e) {
				}
				// Only a result of "error" attaches an ErrorData built from args[1] with category
				// OTHER. For example, ("error", "timeout") sends an error with message "timeout",
				// while ("ok") sends none.
				ErrorData errorData = (args[0].equals("error")) ? new ErrorData((String)args[1], ErrorData.ErrorCategory.OTHER) : null;
				UpstreamTracker.send("msclient:digiparenting:switch_user:finish", data, errorData, false);
			} break;
			case TrackingHelper.ON_LICENSE_TERMS_SHOWN: {
				JSONObject data = new JSONObject();
				try {
					data.put("version", args[0]);
				} catch(JSONException e) {
				}
				UpstreamTracker.recordView("license_terms", data);
			} break;
			// The four license-terms tap cases share the "license_terms" screen and args[0] as
			// "version"; they differ only in the element name.
			case TrackingHelper.ON_LICENSE_TERMS_OK_TAPPED: {
				JSONObject data = new JSONObject();
				try {
					data.put("version", args[0]);
				} catch(JSONException e) {
				}
				UpstreamTracker.record("license_terms", "ok_button", data);
			} break;
			case TrackingHelper.ON_LICENSE_TERMS_SKIP_TAPPED: {
				JSONObject data = new JSONObject();
				try {
					data.put("version", args[0]);
				} catch(JSONException e) {
				}
				UpstreamTracker.record("license_terms", "messageEulaChangedViewSkipButton", data);
			} break;
			case TrackingHelper.ON_LICENSE_TERMS_LINK_TAPPED: {
				JSONObject data = new JSONObject();
				try {
					data.put("version", args[0]);
				} catch(JSONException e) {
				}
				UpstreamTracker.record("license_terms", "messageEulaChangedViewLicenseTermsLinkAction", data);
			} break;
			case TrackingHelper.ON_PRIVACY_TERMS_LINK_TAPPED: {
				JSONObject data = new JSONObject();
				try {
					data.put("version", args[0]);
				} catch(JSONException e) {
				}
				UpstreamTracker.record("license_terms", "messageEulaChangedViewPrivacyTermsLinkAction", data);
			} break;
			case TrackingHelper.ON_PARENTAL_CONTROL_STATUS_CHECK: {
				JSONObject data = new JSONObject();
				try {
					// Seven positional values are read, args[0] through args[6]. Callers must pass
					// all seven, because an index past the end is not caught by the JSONException
					// handler.
					data.put("is_background_restricted", args[0]);
					data.put("app_standby_bucket", args[1]);
					data.put("is_power_save_mode", args[2]);
					data.put("is_device_idle_mode", args[3]);
					data.put("is_interactive", args[4]);
					data.put("battery_percentage", args[5]);
					data.put("when", args[6]);
				} catch(JSONException e) {
				}
				UpstreamTracker.send("current_power_settings", data, null, false);
            } break;
            case TrackingHelper.ON_APP_PROCESS_CREATED: {
                UpstreamTracker.send("msclient.action.app_process_created", null, null, false);
			} break;
            case TrackingHelper.ON_FCM_REGISTRATION_COMPLETED: {
                try {
                    // The whole send is inside the try, so any exception, including a missing
                    // argument, skips the event.
                    JSONObject data = new JSONObject();
					data.put("fcm_status", args[0]);
					data.put("fcm_error", args[1]);
                    UpstreamTracker.send("msclient:fcm_registration_completed", data, null, false);
                } catch (Exception e) {
                }
            } break;
			case TrackingHelper.ON_WRONG_INSTALLER_NAME: {
				JSONObject data = new JSONObject();
				try {
					data.put("package_name", args[0]);
					data.put("installer_name", args[1]);
				} catch (JSONException ignore) {
				}
				// Each tampering check, and the file-scan failure below, calls flush right after
				// send.
				UpstreamTracker.send("msclient:tampering_check:wrong_installer_name", data, null, true);
				UpstreamTracker.flush();
				break;
			}
			case TrackingHelper.ON_WRONG_PACKAGE_NAME: {
				JSONObject data = new JSONObject();
				try {
					data.put("expected_package_name", args[0]);
					data.put("current_package_name", args[1]);
				} catch (JSONException ignore) {
				}
				UpstreamTracker.send("msclient:tampering_check:wrong_package_name", data, null, true);
				UpstreamTracker.flush();
				break;
			}
			case TrackingHelper.ON_APP_SIGNED_BY_WRONG_CERTIFICATE: {
				JSONObject data = new JSONObject();
				try {
					data.put("package_name", args[0]);
				} catch (JSONException ignore) {
				}
				UpstreamTracker.send("msclient:tampering_check:wrong_certificate", data, null, true);
				UpstreamTracker.flush();
				break;
			}
			case TrackingHelper.ON_FILE_SCAN_FAILED: {
				JSONObject data = new JSONObject();
				try {
					data.put("error", args[0]);
					data.put("job_type", args[1]);
				} catch (JSONException ignore) {
				}
				UpstreamTracker.send("msclient:ultralight:file_scan_failed", data, null, true);
				UpstreamTracker.flush();
				break;
			}
			case TrackingHelper.ON_PUSH_SERVICE_REGISTRATION_FAILED: {
				try {
					JSONObject data = new JSONObject();
					data.put("fail_reason", args[0]);
					// As with FCM registration, any exception skips the event.
					UpstreamTracker.send("msclient:push_service_registration_completed", data, null, false);
				} catch (Exception ignore) {
				}
				break;
			}
			case TrackingHelper.ON_COSMOS_SETTINGS_REQUEST: {
				JSONObject data = new JSONObject();
				try {
					data.put("forced", args[0]);
					data.put("source", args[1]);
				} catch (JSONException ignore) {
				}
				UpstreamTracker.send("msclient:cosmos_manager:cosmos_settings_request", data, null, false);
				break;
			}
			case TrackingHelper.ON_SCFC_CREDENTIALS_RECEIVED_FROM_MSP: {
				UpstreamTracker.send("msclient:action:ccr_credentials_from_msp_received", null, null, false);
			}
				break;
			}
		}
	}

	/**
	 * Shared by the four push-notification tap cases. args[0] is the type, lower-cased with
	 * Locale.US, args[1] the URL and args[2] the campaign id; SafeBrowserTracker passes
	 * message.type, buttonUrl and campaignId in that order. A JSONException keeps the fields put
	 * before it.
	 */
	private static JSONObject buildPushNotificationJson(Object[] args) {
		JSONObject data = new JSONObject();
		try {
			data.put("push_notification_type", String.valueOf(args[0]).toLowerCase(Locale.US));
			data.put("url", args[1]);
			data.put("pns_campaign_id", args[2]);
		} catch (JSONException e) {
		}
		return data;
	}

	/**
	 * Records the license key and expiry date from FsmsUpdateInformation as a "v1.0" LicenseInfo.
	 * expires_at is the date's getTime() value written as a decimal string. Runs at construction,
	 * on each standby and on ON_LICENSE_UPDATED.
	 */
	private static void reportLicense() {
		FsmsUpdateInformation updateInfo = FsmsUpdateInformation.getInstance(MobileSecurityApplication.getAppContext());
		JSONObject data = new JSONObject();
		try {
			data.put("license", updateInfo.getLicenseKey().toString());
			data.put("expires_at", ((Long)updateInfo.getDate().getTime()).toString());
		} catch (JSONException e) {
		}
		UpstreamTracker.recordLicense(new LicenseInfo("v1.0", data));
	}

	/**
	 * Records the tenant id from settings together with the default locale's language code.
	 * onSettingChanged reruns it when TENANT_ID changes.
	 */
	private static void reportTenantLanguage() {
		String tenantId =
				ApplicationSettings
						.getInstance()
						.getString(ApplicationSettings.Key.TENANT_ID);
		UpstreamTracker.recordTenantLanguage(
				new R.if_("safe", tenantId, Locale.getDefault().getLanguage()));
	}

	/**
	 * These two callbacks are accepted and ignored.
	 */
	@Override
	public final void onEvent(final String plugin, final String message) {
	}

	@Override
	public final void onEvent(final int source, final String id, final String key) {
	}

    @Override
    public final void onSettingChanged(Object key) {
		// Only a TENANT_ID change re-reports the tenant language.
		if ((ApplicationSettings.Key) key == ApplicationSettings.Key.TENANT_ID) {
			Context context = MobileSecurityApplication.getAppContext();
			reportTenantLanguage();
		}
    }

	@Override
	public final void onEvent() {
		// Asks Doorman for service information; the reply reaches doormanListener, which
		// reconfigures UpstreamTracker.
		DoormanHelper.getInstance().client.requestServiceInformation();
	}
}

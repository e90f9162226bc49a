/*
 * Runs one remote settings pass on a worker thread. The settings XML comes either from the intent,
 * which is a push, or from a download that happens only when the advertised file version differs
 * from the stored one. The parsed document goes to RemoteSettingsWorker, and the worker's changed
 * and pending flags then decide three things: whether the new file version is stored, what the
 * result broadcast carries, and whether a status report is sent back. Push runs never touch the
 * stored file version and never send that report.
 */
package com.telteno.ms.settings.remote;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.core.AppNotifier;
import app.core.BaseIntentService;
import app.core.LocalBroadcastHelper;
import app.core.HttpRequestSender;
import app.core.MessageType;
import app.core.RequestParams;
import app.core.SubscriptionManager;
import app.core.TimeRecord;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Check remote settings update and preparation job.
 */
public class RemoteSettingsService extends BaseIntentService {
	
    private final String protocolVersion;
    /**
     * Application context, used below for the scheduled-run result broadcast and for the status
     * report request.
     */
    private final Context appContext;

    /** Queues the request built by DMService (XML and request id as extras). */
    public static void init(Context context, Intent work) {
        // Every call queues under the same fixed job id; the intent is handled later in
        // onHandleIntent.
        enqueueWork(context, RemoteSettingsService.class, 1004, work);
    }

    /**
     * Default constructor. 
     */
	public RemoteSettingsService() {
        this.protocolVersion = "1";
        this.appContext = MobileSecurityApplication.getAppContext();
    }
	
    @Override
    public final void onHandleIntent(final Intent intent) {
        final boolean showNotification = intent.getBooleanExtra("rss.extra.show_notification", false);
        final String xmlContent = intent.getStringExtra("rss.extra.xml_content");
        // Any non-null XML extra marks the run as a push; a scheduled run carries no XML and has
        // to download it.
        final boolean isInitiatedByPush = xmlContent != null;

        if (!isInitiatedByPush) {
            //make sure that a file version is stored
        	if ((ApplicationSettings.getInstance().getString(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION)) == null) {
        		// A scheduled run with no stored version gets "0", which makes the run end as IDLE
        		// below unless an applied update replaces it first.
        		ApplicationSettings.getInstance().setRemoteSettingFileVersion("0");
        	}
        }
        
        // The worker starts with pending true and changed false, and those values reach the end
        // unchanged whenever the steps below are skipped.
        RemoteSettingsWorker worker = new RemoteSettingsWorker(showNotification);
        TimeRecord timeRecord = SubscriptionManager.getInstance().getSubscriptionInfo();
        
        // Subscriptions of category CAT_5 or CAT_6 skip fetching and applying entirely, so the run
        // ends with pending true and no change.
        if (timeRecord.type != TimeRecord.Category.CAT_5 && timeRecord.type != TimeRecord.Category.CAT_6)
        {
            boolean upToDate = false;
        	if (xmlContent == null) {
        		String updateUrl = FsmsUpdateInformation.getInstance(worker.context).getUrl();
	            String updateVersion = FsmsUpdateInformation.getInstance(worker.context).getVersion();
	            String fileVersion = ApplicationSettings.getInstance().getString(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION);
	            
	            // A scheduled run skips the download when no URL or version is advertised, or when
	            // the advertised version equals the stored one (for example both "7"); pending
	            // stays true so no status is reported.
	            if (updateUrl == null || updateUrl.length() == 0
	                    || updateVersion == null || updateVersion.equals(fileVersion)) {
	            		/*
                         * We don't want to request OR process remote settings update:
                         * - update item might be empty;
                         * - trying to apply same update twice.
                        */
	                worker.pending = true;
	                upToDate = true;
	            }
	    	}
	    	if (!upToDate) {
		            InputStream settingsIS = null;
		            
		            // Configuration, parse and I/O errors are all swallowed here, leaving the
		            // worker flags as they were when the error happened.
		            try {
		            	if (xmlContent != null) {
		            		// The push text is turned into UTF-8 bytes so that the header check
		            		// and the parser read the same text the intent carried.
		            		final byte[] bytes = xmlContent.getBytes("UTF-8");
		                    settingsIS = new ByteArrayInputStream(bytes);
		            	}
		            	else {
		            		HttpRequestSender sender = new HttpRequestSender(worker.context);
				            // The download address is the base and path that the request
				            // parameters give for the download message type; the response body
				            // becomes the input stream.
				            String url = HttpRequestSender.buildUrl(sender.params.getBase(MessageType.mmtRemoteSettingsDownload), sender.params.getPath(MessageType.mmtRemoteSettingsDownload));
				
				            URL uri = new URL(url);
				            HttpURLConnection connection = sender.connector.open(uri);
				            connection.connect();
				            settingsIS = sender.readStream(connection);
		            	}
			            
			            if (settingsIS != null) {	
			                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			                try {
			                    // External general and parameter entities are switched off
			                    // wherever the parser supports those features; a parser that
			                    // rejects them keeps its defaults.
			                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			                } catch (ParserConfigurationException e) {
			                    // feature not supported by this parser
			                }
			                DocumentBuilder db = dbf.newDocumentBuilder();
			    
			                // Buffering lets isXmlHeader mark and reset, so parsing still starts
			                // from the first byte.
			                final BufferedInputStream bis = new BufferedInputStream(settingsIS);
			    
			                // Only input that begins with the expected XML declaration and carries
			                // the expected protocol values is applied; anything else leaves
			                // pending true and changed false.
			                if (RemoteSettingsWorker.isXmlHeader(bis)) {
			                    final Document document = db.parse(bis);
			                    if (worker.matchesDefaults(document)) {
			                        // Pending is cleared before applying, so only a handler
			                        // failure inside applyChanges can set it again.
			                        worker.pending = false;
			                        worker.changed = worker.applyChanges(document);
			                        
			                        if (worker.changed && worker.showNotification) {
			                        	Context appContext = worker.context;
			                            // The notification appears only when something changed and
			                            // the caller asked for one.
			                            new AppNotifier(appContext).showNotification(-30);
			                        }
			                    }
			                }
			            }
		            }
		            catch (ParserConfigurationException e) {

		            } catch (SAXException e) {

		            } catch (IOException e) {
		            } finally {
		            	// The stream is closed whether parsing succeeded or not, and a failure
		            	// while closing is ignored.
		            	try {
				        	if (settingsIS != null) {
				        		settingsIS.close();
				        	}
			        	} catch (IOException e) {
				        }
		            }
	    	}
        }

        final Boolean changed = worker.changed;
        final Boolean pending = worker.pending;
        // The flags pass through a Pair and are unboxed, so these two values are just the worker's
        // changed and pending.
        final Pair<Boolean, Boolean> result = new Pair<Boolean, Boolean>(changed, pending);
        final boolean remotesettingChanged = result.first;
        final boolean remotesettingPending = result.second;
        // The advertised version is recorded only after a scheduled run changed something with no
        // handler failing; otherwise the old version stays, so a later run with the same
        // advertised version downloads again.
        if (remotesettingChanged && !remotesettingPending && !isInitiatedByPush) {
			final String version = FsmsUpdateInformation.getInstance(RemoteSettingsService.this).getVersion();
			ApplicationSettings.getInstance().setRemoteSettingFileVersion(version);
		}
        
        // A push result goes out as a normal broadcast carrying the request id from the intent (0
        // if absent); a scheduled result goes through LocalBroadcastHelper under a different
        // action.
        final String action = isInitiatedByPush ? "com.telteno.ms.rss.bc_remote_settings_handled" : "rss.bc_remote_settings_handled";
        Intent callbackIntent = new Intent(action);
        callbackIntent.putExtra("rss.bc_extra_changes_happened", remotesettingChanged);
        //Send broadcast based on remote setting initialized by push or managed action
        if (!isInitiatedByPush) {
        	LocalBroadcastHelper.getInstance(appContext).sendBroadcast(callbackIntent);
        } else {
        	callbackIntent.putExtra("rss.bc_extra_request_id", intent.getIntExtra("rss.extra.request_id", 0));
        	sendBroadcast(callbackIntent);
        }

        // Example: a first scheduled run with nothing advertised stores "0", skips the download
        // and still holds "0" here. It is set to "IDLE" and reschedule is forced true, so no
        // status is reported. Because "IDLE" is non-null, later runs never reset it to "0".
        boolean reschedule = remotesettingPending;
        if (!isInitiatedByPush) {
            ApplicationSettings settings = ApplicationSettings.getInstance();
            if ("0".equals(settings.getString(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION))) {
                settings.setRemoteSettingFileVersion("IDLE");
                reschedule = true;
            }
        }
        // Scheduled runs that ended without pending work report to the response endpoint with the
        // key, the advertised file id and APPLY_STATUS 1. The reply is read and discarded, and any
        // failure is ignored.
        if(!reschedule && !isInitiatedByPush) {
			try {
				final HttpRequestSender sender = new HttpRequestSender(appContext);
				String baseUrl = sender.params.getBase(MessageType.mmtRemoteSettingsResponse);
				RequestParams params = sender.params;
				Hashtable<String, String> args = new Hashtable<String, String>();
				FsmsUpdateInformation fsmsInfo = FsmsUpdateInformation.getInstance(params.context);
				args.put("KEY", fsmsInfo.getKey());
				args.put("FILE_ID", fsmsInfo.getVersion());
				args.put("APPLY_STATUS","1");
				final String url = HttpRequestSender.buildUrl(baseUrl, RequestParams.encode(args));
				URL uri = new URL(url);
				HttpURLConnection connection = sender.connector.openAlt(uri);
				sender.readStream(connection);
			} catch (Exception e) {
                // ignored
            }
		}
    }
}

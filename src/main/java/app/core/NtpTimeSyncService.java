/*
 * Runs as queued background work that asks an NTP server for the current time over UDP and stores
 * the device's offset from real time in application settings. startSync hands an intent to
 * enqueueWork. onHandleIntent acts only on the get_ntp_time action, skips when a sync is already
 * running, and queries the server only on a non-roaming connection. The result updates the shared
 * Timekeeper, and the offset is persisted only when the computed date is not earlier than
 * MIN_VALID_TIME_MILLIS.
 */
package app.core;

import android.arch.lifecycle.LiveData$2;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.telteno.ms.settings.ApplicationSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class NtpTimeSyncService extends BaseIntentService {

	private static final int NTP_SERVER_CONNECTIVITY_TIMEOUT_MS = 10000;
	private static final int JOB_ID_TIME_SYNC = 1007;
	private static final String INTENT_ACTION_GET_NTP_TIME = "get_ntp_time";
	private static final String NTP_SERVER_HOST = "time.company.example";
	private static final int NTP_PORT = 123;
	private static final byte NTP_INIT_BITFIELD = 27;
	private static final int NTP_IDX_RECEIVE_TIMESTAMP = 32;
	private static final int NTP_IDX_TRANSMIT_TIMESTAMP = 40;
	// Results before 2017-01-01 00:00 (UTC+2) are treated as invalid
	private static final long MIN_VALID_TIME_MILLIS = 1483221600000L;

	/**
	 * Used as the socket receive timeout, so a silent server ends the attempt with an exception
	 * after 10 seconds.
	 */
	private final int timeoutMillis;
	private final Object lock;
	private boolean syncing;

	public NtpTimeSyncService() {
		super();
		timeoutMillis = NTP_SERVER_CONNECTIVITY_TIMEOUT_MS;
		lock = new Object();
		syncing = false;
	}

	public static void startSync(Context context, Intent intent) {
		enqueueWork(context, NtpTimeSyncService.class, JOB_ID_TIME_SYNC, intent);
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		String action = intent.getAction();

		if (action.equals(INTENT_ACTION_GET_NTP_TIME)) {
			synchronized (lock) {
				if (!isSyncing()) {
					int netType = NetworkStateHelper.getNetworkType(getApplicationContext());

					// 1: connected and not roaming
					if (netType == 1) {
						setSyncing(true);
						Timekeeper timekeeper = Timekeeper.getInstance(getApplicationContext());
						ClientInfo client = new app.core.ClientInfo(timekeeper);
						DatagramSocket socket = null;

						try {
							socket = new DatagramSocket();
							socket.setSoTimeout(timeoutMillis);
							InetAddress address = InetAddress.getByName(NTP_SERVER_HOST);
							// The same buffer is reused for the reply, so after receive it holds
							// the server's packet rather than the request.
							byte[] requestBuffer = new byte[48];
							DatagramPacket request = new DatagramPacket(requestBuffer, requestBuffer.length, address,
								NTP_PORT);
							requestBuffer[0] = NTP_INIT_BITFIELD;
							// Elapsed realtime is monotonic, so the round trip measured against it
							// is unaffected by wall-clock changes during the exchange.
							long localTimeMillis = SystemClock.elapsedRealtime();
							socket.send(request);
							DatagramPacket response = new DatagramPacket(requestBuffer, requestBuffer.length);
							socket.receive(response);
							long responseArrivalTimeMillis = SystemClock.elapsedRealtime();
							long requestSentTimeMillis = ClientInfo.ntpToMillis(response.getData(),
								NTP_IDX_TRANSMIT_TIMESTAMP);
							long requestArrivalTimeMillis = ClientInfo.ntpToMillis(response.getData(),
								NTP_IDX_RECEIVE_TIMESTAMP);
							long oneWayDelayMillis = responseArrivalTimeMillis - localTimeMillis;
							long remoteProcessingTimeMillis = requestSentTimeMillis - requestArrivalTimeMillis;
							oneWayDelayMillis -= remoteProcessingTimeMillis;
							// Example: sent at elapsed 1000, reply at 1300, and the server
							// received at T and transmitted at T+100. Then (300 − 100) / 2 = 100,
							// so the time at arrival is estimated as T+100+100.
							oneWayDelayMillis /= 2;
							long approxRequestArrivalTime = requestSentTimeMillis + oneWayDelayMillis;

							Timekeeper clientTimekeeper = client.timekeeper;
							long offset = 0L;
							boolean valid = false;

							synchronized (clientTimekeeper) {
								// The reference point is the reply's arrival, and the time elapsed
								// since then is added so the date matches the moment of this
								// calculation.
								clientTimekeeper.referenceElapsedRealtime = responseArrivalTimeMillis;
								long elapsedSinceRequest = SystemClock.elapsedRealtime()
									- clientTimekeeper.referenceElapsedRealtime;
								Date date = new Date(approxRequestArrivalTime + elapsedSinceRequest);

								// A date earlier than the minimum is rejected and realDate is
								// cleared, so an implausible reply never reaches settings.
								if (!date.before(new Date(MIN_VALID_TIME_MILLIS))) {
									clientTimekeeper.realDate = date;
									Timekeeper.storedOffset = LiveData$2.ॱ(Timekeeper.storedOffsetKey, 0L);
									offset = LiveData$2.ˎ(clientTimekeeper.getElapsedRealtimeOffset()
										+ SystemClock.elapsedRealtime());
									valid = true;
								} else {
									clientTimekeeper.realDate = null;
								}
							}

							if (valid) {
								ApplicationSettings.getInstance().putLong(
									ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME,
									offset);
							}
						} catch (Exception e) {
							// A failed sync is skipped; the next request tries again
						} finally {
							if (socket != null) {
								socket.close();
							}
						}

						// The outer lock is still held here; monitors are reentrant, so this does
						// not block, and the flag is cleared before the next attempt.
						synchronized (lock) {
							setSyncing(false);
						}
					}
				}
			}
		}
	}

	private synchronized void setSyncing(boolean mode) {
		syncing = mode;
	}

	private synchronized boolean isSyncing() {
		return syncing;
	}
}

package com.telteno.ms.ui.safelogin;

import android.os.Handler;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * This task attempts to connect to the provided URL using the provided SSL socket factory.
 *
 * If the connection fails, the provided handler will be notified with message 10.
 */
class ConnectionVerificationRunnable implements Runnable {

	/** The handler which should get notified, if the connection fails */
	private final Handler handler;

	/** The SSL socket factory to configure the connection with */
	private final SSLSocketFactory socketFactory;

	/** The URL to connect to for verification */
	private final String url;


	/**
	 * Creates a connection verification task with the given handler to inform in case of an error,
	 * the SSL socket factory to use and the URL to connect to.
	 * @param handler the handler to inform in case of an error, may be null
	 * @param socketFactory the SSLSocketFactory to use for the connection
	 * @param url the URL to connect to
	 */
	ConnectionVerificationRunnable(Handler handler, SSLSocketFactory socketFactory, String url) {
		this.handler = handler;
		this.socketFactory = socketFactory;
		this.url = url;
	}

	@Override
	public void run() {
		try {
			HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
			connection.setSSLSocketFactory(socketFactory);
			connection.connect();
			connection.disconnect();
		} catch (Exception ex) {
			if(handler != null) {
				handler.sendEmptyMessage(10);
			}
		}
	}
}

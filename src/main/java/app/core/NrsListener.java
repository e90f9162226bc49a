package app.core;

import android.os.RemoteException;

import com.telteno.spapi.OrspNrsTuple;

/**
 * Receives URL reputation answers (AIDL style, so calls may throw RemoteException). The raw
 * answers are null when there was no answer text.
 */
public interface NrsListener {
    void QueryNrsResponseReceived(OrspNrsTuple tuple, String[] rawResponses) throws RemoteException;
}

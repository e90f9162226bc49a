/*
 * Remotely wipes the device's data as an anti-theft command and then reports completion. When the
 * subscription grants the anti-virus feature, start() binds to UltralightService, whose connection
 * callback stores the RemoteSettings proxy and releases a latch. runWipe() later waits on that
 * latch so the service's flags can be cleared before DataWiper runs. A stored flag in the
 * CredentialStore keeps the wipe from running twice at once, and stop() performs the wipe and then
 * unbinds if a bind was requested.
 */
package com.telteno.ms.antitheft;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.core.CredentialStore;
import app.core.DataWiper;
import app.core.DeviceIdProvider;
import app.core.PrefStore;
import app.core.ProtectionFeature;
import app.core.RemoteSettings;
import app.core.SecurityFeatureManager;
import app.core.UltralightService;

public class WipeCommand extends ATCommand
{
    Context context;
    /**
     * Created only in start() when the bind is issued and null otherwise; waitForService() and
     * stop() both use its null state to tell whether a service bind exists.
     */
    private CountDownLatch latch;
    private final String tag = "WipeCommand";
    /**
     * Proxy to the bound service; null until onServiceConnected runs, and null again after a
     * disconnect or after stop().
     */
    private RemoteSettings service = null;
    
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized(this) {
                // Counting down right after storing the proxy lets waitForService() go on as soon
                // as the service is usable, instead of waiting out the full timeout.
                WipeCommand.this.service = RemoteSettings.Stub.asInterface(service);
                latch.countDown();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            WipeCommand.this.service = null;
        }        
    };
    
    public WipeCommand(Context context, ATCommandRequest request)
    {
        super(request);
        this.context = context;
    }


    @Override
    protected void start() {

        if (ProtectionFeature.AccessLevel.forCurrentSubscription().grantsAccess(context, ProtectionFeature.ANTI_VIRUS)) {

            // Bind to the service so its flags can be reset before wiping
            latch = new CountDownLatch(1);
            // BIND_AUTO_CREATE starts the service if it is not running; the connection arrives
            // asynchronously on the main thread, so nothing here waits for it.
            context.bindService(new Intent(context, UltralightService.class), connection, Context.BIND_AUTO_CREATE);
        }
        
        finish();
    }

    
    @Override
    protected final void buildReport() {
        // A non-empty preset report means the message is already known, so completion passes null.
        // Otherwise the message is formatted from a string resource with the device ID and the
        // current time in "yyyy-MM-dd HH:mm" form, fixed to the US locale so the digits do not
        // change with the device language.
        if (request.report != null && request.report.length() > 0) {
            request.complete(null, Calendar.getInstance().getTimeInMillis(), this);
        } else {
            Context context = MobileSecurityApplication.getAppContext();
            Date enteredTime = new Date();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            String message = String.format(context.getString(2131689540),
                    DeviceIdProvider.getDeviceId(context),
                    df.format(enteredTime));
            request.complete(message, Calendar.getInstance().getTimeInMillis(), this);
        }        
    }
    
    
    @Override
    protected boolean stop(boolean cancelled) {
        // The wipe runs before unbinding so that waitForService() can still use the connection.
        runWipe();
        
        // Clean-up connection
        if (latch != null) {
            // Unbinds whenever start() issued the bind, whether or not the connection arrived.
            context.unbindService(connection);
            service = null;
        }
        
        return true;
    }

    
    final void runWipe(){
        CredentialStore secretStore = SecurityFeatureManager.getInstance().getLocationService();
        
        //prevent running wipe multiple times
        boolean wipeRun = secretStore.isStored();
        // A set flag means another wipe is running or never reached its reset, so this call
        // returns without wiping.
        if(wipeRun == true){
            return;
        }
             
        secretStore.setStored(true);

        //prevent potential scan during wiping
        PrefStore settings = ApplicationSettings.getInstance();
        // Nothing in this class sets these two settings back to true after the wipe.
        settings.putBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION, false);
        settings.putBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, false);


        // Wait for the service connection and reset its flags
        waitForService();

        new DataWiper(context).run();
        
        // Clearing the flag only after DataWiper.run() returns lets a later command wipe again.
        secretStore.setStored(false);

    }
    
    
    private void waitForService(){
        if (latch != null) {
            try {
                // Waits at most 5 seconds; after a timeout or an interrupt the method goes on, and
                // the flags are set only if the proxy has arrived.
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {}

            // Any RemoteException from these calls is ignored, so the wipe goes ahead even if the
            // service cannot be updated.
            try {
                if (service != null) {
                    service.setFlag("ULSETT_a1", false);
                    service.setFlag("ULSETT_a2", false);

                    service.setTimeout(Long.MAX_VALUE);
                }
            } catch (RemoteException e) {
            }  
        }         
    }
}

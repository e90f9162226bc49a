/*
 * Tracks the subscription state from stored update information and tells registered listeners when
 * it changes. getServiceState and getSubscriptionInfo derive, on each call, the state and a time
 * category from the stored state and end date against the current or overridden time. refresh
 * compares those results with cached copies and notifies listeners only on a change; it runs once
 * at construction and then on each message 101 to the main-looper handler, which also starts the
 * protection engine once the state is defined.
 */
package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.ProtectionService;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import java.util.Date;
import java.util.LinkedList;

import junit.framework.Assert;

/**
 * One eagerly created instance is shared through getInstance; message code 101 posted to its
 * public handler triggers a refresh.
 */
public final class SubscriptionManager implements Handler.Callback {
    private static final SubscriptionManager INSTANCE =
            new SubscriptionManager();
    private final Context context;
    public final Handler handler;
    private final LinkedList<StateListener>
            listeners;
    /**
     * State from the last refresh, compared against to detect changes; starts as Undefined.
     */
    private ServiceState serviceState = ServiceState.Undefined;
    /**
     * Cached category and end date; listeners receive this same object, which later refreshes
     * update in place.
     */
    private final TimeRecord subscriptionInfo = new TimeRecord();
    public FsmsUpdateInformation updateInformation = null;
    
    /** Interface of a receiver of subscription state change notifications. */
    public interface StateListener {
        /** Called on a state change.
         *
         * @param state  New subscription state.
         * @param info   Related time information. */
        public void onServiceStateChanged( ServiceState state, TimeRecord info );
    }

    private SubscriptionManager() {
        this.context = MobileSecurityApplication.getAppContext();
        this.updateInformation = FsmsUpdateInformation.getInstance( this.context );
        this.listeners = new LinkedList<StateListener>();
        this.handler = new Handler( Looper.getMainLooper(), this );
        // With a defined stored state the first refresh records the baseline; the listener list is
        // still empty, so its notification reaches nobody.
        boolean state
                = ( SubscriptionManager.this.updateInformation.getServiceState()
                        != ServiceState.Undefined );
        if ( state ) {
            refresh();
        }
    }

    public static final SubscriptionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Past the stored end date, a state other than Undefined or Free is reported as Expired, but
     * only while Clock.isEnabled holds; e.g. Trial one day past its date gives Expired, or Trial
     * with the clock check disabled.
     */
    public final ServiceState getServiceState() {
        FsmsUpdateInformation info
                = this.updateInformation;
        Date date = info.getDate();
        ServiceState state = info.getServiceState();
        Clock clock = Clock.getInstance();
        // A fixed time, when one is set, replaces the current date.
        long now = ( clock.overrideTime != -1000L
                     ? new Date( clock.overrideTime )
                     : TrialDateProvider.getInstance( this.context ).getDate() )
                .getTime();
       
        if ( state != ServiceState.Undefined
             && state != ServiceState.Free
             && now > date.getTime()
             && Clock.isEnabled(this.context) )
        {
            return ServiceState.Expired;
        }
        else
        {
            return state;
        }
    }

    /**
     * Returns a new TimeRecord each call: UNDEFINED and FREE come straight from the stored state,
     * EXPIRED from an Expired state or a passed date with the clock check enabled, otherwise VALID
     * refined by remaining days.
     */
    public final TimeRecord getSubscriptionInfo() {
        Clock clock = Clock.getInstance();
        FsmsUpdateInformation fsmsInfo = this.updateInformation;
        ServiceState state = fsmsInfo.getServiceState();

        Date resubscribeDate = fsmsInfo.getDate();
        int warningDays = fsmsInfo.getWarningDays();
        int criticalDays = fsmsInfo.getCriticalDays();

        TimeRecord result = new TimeRecord(
                TimeRecord.Category.INITIAL,
                resubscribeDate );
        if ( state == ServiceState.Undefined ) {
            result.type = TimeRecord.Category.UNDEFINED;
            return result;
        }

        if ( state == ServiceState.Free ) {
            ActivationHelper.getInstance();
            Assert.assertFalse( false );
            result.type = TimeRecord.Category.FREE;
            return result;
        }

        // A fixed time, when one is set, replaces the current date.
        Date now;
        if ( clock.overrideTime != -1000L ) {
            now = new Date( clock.overrideTime );
        } else {
            now = TrialDateProvider.getInstance( this.context ).getDate();
        }
        // Strictly after the end date; the exact end instant does not count as passed.
        boolean hasExpired = now.after( result.date );

        // A Subscribed state never becomes EXPIRED here, even past its date.
        if ( state != ServiceState.Subscribed
             && ( state == ServiceState.Expired
                  || ( hasExpired && Clock.isEnabled(this.context) ) ) )
        {
            if ( ! ( hasExpired || state == ServiceState.Expired ) ) {
                return result; // Still have time so leave state as INITIAL.
            }
            result.type = TimeRecord.Category.EXPIRED;
            return result;
        }
        result.type = TimeRecord.Category.VALID;

        ActivationHelper.getInstance();
        // SSO is in use when an SSO address is configured.
        boolean isSsoUsed = ! "https://portal.example/iframe/sso/".isEmpty();
        if ( isSsoUsed
             || state != ServiceState.Subscribed ) {
            TimeSpan remaining
                    = new TimeSpan( result.date.getTime() - now.getTime() );

            // Remaining days are truncated toward zero: 5.5 days gives 5, which with criticalDays
            // 3 and warningDays 7 yields WARNING; a passed date with the clock check disabled
            // gives zero or fewer days and so CRITICAL when criticalDays is not negative.
            if ( remaining.millis / ( 24L * 60L * 60L * 1000L ) <= criticalDays ) {
                result.type = TimeRecord.Category.CRITICAL;
            } else if ( remaining.millis / ( 24L * 60L * 60L * 1000L ) <= warningDays ) {
                result.type = TimeRecord.Category.WARNING;
            } else if (isSsoUsed && state == ServiceState.Trial) {
                result.type = TimeRecord.Category.TRIAL;
            }
        }

        return result;
    }

    
    /**
     * Refuses null and already registered listeners, returning false.
     */
    public final synchronized boolean addListener( StateListener listener ) {
        boolean result;
        if ( listener == null || this.listeners.contains( listener ) )
        {
            result = false;
        } else {
            result = this.listeners.add( listener );
        }
        return result;
    }

    public final synchronized boolean removeListener( StateListener listener )
    {
        return this.listeners.remove( listener );
    }

    /**
     * Only a type change updates the cached date, so a new end date alone, with state and category
     * unchanged, is neither stored nor announced.
     */
    private void refresh() {
        ServiceState updatedState = getServiceState();
        TimeRecord updatedInfo = getSubscriptionInfo();

        boolean changeDetected = false;

        if ( updatedState != this.serviceState ) {
            this.serviceState = updatedState;
            changeDetected = true;
        }

        if ( updatedInfo.type != this.subscriptionInfo.type ) {
            this.subscriptionInfo.type = updatedInfo.type;
            if ( updatedInfo.date == null ) {
                this.subscriptionInfo.date = updatedInfo.date;
            } else {
                // The date is cloned so later changes to the returned record's Date cannot alter
                // the cache.
                this.subscriptionInfo.date
                        = (Date) updatedInfo.date.clone();
            }
            changeDetected = true;
        }

        if ( changeDetected ) {
            notifyListeners( this.serviceState, this.subscriptionInfo );
        }
        
        // If nothing changed but the subscription is about to end,
        // make sure the protection service runs.
        if ( ( ! changeDetected )
                && ( ( updatedInfo.type == TimeRecord.Category.WARNING )
                  || ( updatedInfo.type == TimeRecord.Category.CRITICAL ) ) )
        {
            // Even without a change, each refresh in WARNING or CRITICAL asks the protection
            // service to start.
            ProtectionService.ensureStarted(this.context);
        }
    }

    /**
     * Iterates the live list under the manager's lock, so a listener must not add or remove
     * listeners from inside onServiceStateChanged.
     */
    private synchronized void notifyListeners(
            ServiceState state,
            TimeRecord info )
    {
        for ( StateListener listener : this.listeners ) {
            if ( listener != null ) {
                listener.onServiceStateChanged( state, info );
            }
        }
    }

    /** Message handler for the managers' handler. */
    @Override
    public final boolean handleMessage( Message message ) {
        // Runs on the main thread, since the handler is bound to the main looper.
        switch ( message.what ) {
            case 101:
                refresh();
                // Once the update server has defined the state, the engine runs (a no-op when it
                // already does).
                if ( this.serviceState != ServiceState.Undefined ) {
                    ProtectionManager.getInstance().start( false, false );
                }
                return true;

            default:
                // Other message codes are reported as unhandled.
                return false;
        }
    }
}

/*
 * Records a subscription category code together with a date, and counts days against the current
 * time. The current time comes from the Clock override when one is set, or from TrialDateProvider
 * otherwise. The counting itself is delegated to LiveData$2.ˊ.
 */
package app.core;

import android.arch.lifecycle.LiveData$2;
import android.content.Context;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Calendar;
import java.util.Date;

public final class TimeRecord {

    public final static class Category {

        protected Category() {
        }

        public static final int CAT_1 = 1;
        public static final int CAT_2 = 2;
        public static final int CAT_3 = 3;
        public static final int CAT_4 = 4;
        public static final int CAT_5 = 5;
        public static final int CAT_6 = 6;
        public static final int CAT_7 = 7;
        public static final int CAT_8 = 8;

        // The subscription states these codes stand for (SubscriptionManager.getSubscriptionInfo).
        // The UI treats EXPIRED, UNDEFINED and FREE as not running, maps UNDEFINED to INITIAL and
        // FREE to VALID, and the default record is UNDEFINED.
        public static final int INITIAL = CAT_1;
        public static final int VALID = CAT_2;
        public static final int WARNING = CAT_3;
        public static final int CRITICAL = CAT_4;
        public static final int EXPIRED = CAT_5;
        public static final int UNDEFINED = CAT_6;
        public static final int FREE = CAT_7;
        public static final int TRIAL = CAT_8;
 
        private static final int[] codes = {
                CAT_1,
                CAT_2,
                CAT_3,
                CAT_4,
                CAT_5,
                CAT_6,
                CAT_7,
                CAT_8
        };

        public static int[] values() {
            return codes.clone();
        }
    }

    public int type;
    public Date date;

    /**
     * A non-null date is cloned, so later changes to the caller's Date do not reach this record.
     */
    public TimeRecord(int type, Date date) {
        this.type = type;
        if (date == null) {
            this.date = date;
        } else {
            this.date = (Date) date.clone();
        }
    }

    public TimeRecord() {
        this.type = Category.CAT_6;
        this.date = null;
    }

    /**
     * Returns -1 once the current time is past the stored date. Otherwise it returns the delegated
     * count plus one. The date must be set, because setTime and getTime are called on it.
     */
    public final long daysSince(){
        Clock c = Clock.getInstance();
        Context ctx = MobileSecurityApplication.getAppContext();

        // Resolves the current time the same way Clock.getCalendar does, using the application
        // context instead of a passed one.
        Date nd = (c.overrideTime != Clock.NO_OVERRIDE) ? new Date(c.overrideTime) : TrialDateProvider.getInstance(ctx).getDate();

        Calendar nowCal = Calendar.getInstance();
        Calendar pastCal = Calendar.getInstance();
        nowCal.setTime(nd);
        pastCal.setTime(this.date);

        if (nd.getTime() > this.date.getTime()) {
            return -1;
        }

        return LiveData$2.ˊ(nowCal, pastCal) + 1;
    }
}

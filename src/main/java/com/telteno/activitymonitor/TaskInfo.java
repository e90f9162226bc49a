/*
 * Holds a parcelable snapshot of one task: its intent, base and top components, and the ints
 * runningActivity, id and behavior. The no-argument constructor gives an empty instance.
 * writeToParcel and the private Parcel constructor must handle the six fields in the same order.
 */
package com.telteno.activitymonitor;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class TaskInfo implements android.os.Parcelable {
    /**
     * Marks an empty record: no intent or components, id of -1, and the other ints at zero.
     */
    public TaskInfo() {
        this.intent = null;
        this.baseComponent = null;
        this.topComponent = null;
        this.runningActivity = 0;
        this.id = -1;
        this.behavior = 0;
    }


    public Intent intent;
    public ComponentName baseComponent;
    public ComponentName topComponent;
    private int runningActivity;
    private int id;
    public int behavior;

    public int describeContents() {
        return 0;
    }

    /**
     * The order here (intent, base, top, runningActivity, id, behavior) is the order the Parcel
     * constructor reads back. Reordering one side without the other misaligns every later field.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(intent, 0);
        dest.writeParcelable(baseComponent, 0);
        dest.writeParcelable(topComponent, 0);
        dest.writeInt(runningActivity);
        dest.writeInt(id);
        dest.writeInt(behavior);
    }

    private TaskInfo(Parcel source)
    {
        intent = (Intent)source.readParcelable(null);
        baseComponent    = (ComponentName)source.readParcelable(null);
        topComponent = (ComponentName)source.readParcelable(null);
        runningActivity = source.readInt();
        id = source.readInt();
        behavior = source.readInt();
    }

    public static final Parcelable.Creator<TaskInfo> CREATOR = new Parcelable.Creator()
    {
        public TaskInfo createFromParcel(Parcel source)
        {
            return new TaskInfo(source);
        }
        public TaskInfo[] newArray(int size)
        {
            return new TaskInfo[size];
        }
    };

    @Override
    public String toString() {
        // Missing components print as "null" instead of throwing, so a partly filled instance can
        // still be logged.
        return "TaskInfo [top: " + (topComponent != null ? topComponent.toString() : "null") + " base: " + (baseComponent != null ? baseComponent.toString() : "null") + " id: " + id + " behavior: " + behavior + " runningAct: " + runningActivity + "]";
    }
}

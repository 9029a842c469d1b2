/*
 * Holds one tracking entry made of an event, stored as its index into EVENT_NAMES, a URL and an
 * offset string. As a Parcelable, it can be passed inside Intents and Bundles.
 */
package com.elmelia.ads.mediation;

import android.os.Parcel;
import android.os.Parcelable;

class Tracking implements Parcelable {
    /**
     * Each array position is an event id, so reordering these names changes the id that a given
     * name maps to, including ids read back from parcels.
     */
    static final String[] EVENT_NAMES = {
        "finalReturn", "impression", "start", "firstQuartile", "midpoint", "thirdQuartile",
        "complete", "mute", "unmute", "pause", "resume", "fullscreen", "close", "skip",
        "progress"
    };
    private int eventId;
    private String url;
    private String offset;

    /**
     * Reads the fields in the same order that writeToParcel writes them, so the two must change
     * together.
     */
    private Tracking(Parcel in) {
        eventId = in.readInt();
        url = in.readString();
        offset = in.readString();
    }

    Tracking(String event, String url, String offset) {
        this.eventId = indexOfEvent(event);
        this.url = url;
        this.offset = offset;
        LVDOAdUtil.log("MVDOVastXmlParser", "EVENT = " + eventId + "   URL = " + url + "   OFFSET = " + offset);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        dest.writeInt(this.eventId);
        dest.writeString(this.url);
        dest.writeString(this.offset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Tracking> CREATOR
            = new Parcelable.Creator<Tracking>() {
        public Tracking createFromParcel(Parcel in) {
            return new Tracking(in);
        }

        public Tracking[] newArray(int size) {
            return new Tracking[size];
        }
    };

    /**
     * Linear search by exact, case-sensitive match, so "midpoint" gives 4 and an unknown or null
     * name gives -1.
     */
    int indexOfEvent(String event) {
        for (int i = 0; i < EVENT_NAMES.length; i++) {
            if (EVENT_NAMES[i].equals(event)) {
                return i;
            }
        }
        // no such event found
        return -1;
    }

    int getEventId() {
        return eventId;
    }

    String getUrl() {
        return url;
    }

    String getOffset() {
        return offset;
    }
}

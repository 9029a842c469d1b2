/*
 * Parcelable holder for a config string and an enabled flag. Its only constructor reads from a
 * Parcel, so instances come from CREATOR, and reads must mirror writeToParcel field for field.
 */
package com.elmelia.ads.mediation;

import android.os.Parcel;
import android.os.Parcelable;

class LVDOAdConfig implements Parcelable {

    private String configValue;
    private boolean enabled = false;


    private LVDOAdConfig(Parcel in) {

        // Read order must match writeToParcel: the string first, then the flag byte.
        configValue = in.readString();
        enabled = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest,
            int flags) {

        dest.writeString(configValue);
        // The flag is written as 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte((byte)(enabled ? 1 : 0));
    }

    public static final Parcelable.Creator<LVDOAdConfig> CREATOR = new
            Parcelable.Creator<LVDOAdConfig>() {
        @Override
        public LVDOAdConfig createFromParcel(Parcel in) {
            return new LVDOAdConfig(in);
        }

        @Override
        public LVDOAdConfig[] newArray(int size) {
            return new LVDOAdConfig[size];
        }
    };

}

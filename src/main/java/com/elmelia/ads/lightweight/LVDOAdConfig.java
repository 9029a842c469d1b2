/*
 * Parcelable holder for ad markup and a reward flag, passed to LVDOAdActivity as the
 * extra_ad_config extra.
 */
package com.elmelia.ads.lightweight;

import android.os.Parcel;
import android.os.Parcelable;

class LVDOAdConfig implements Parcelable{

	private String adContent;
	private boolean rewardEnabled = false;;
	LVDOAdConfig() {
		
	}
	public void setRewardEnabled(boolean rewardEnabled) {
		this.rewardEnabled = rewardEnabled;
	}
	String getAdContent() {
		return this.adContent;
	}
	
	void setAdContent(String adContent) {
		this.adContent = adContent;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.adContent);
		// The flag is written as one byte, 1 or 0, and read back as true for any nonzero value.
		// The constructor reads the string and then the byte, so it must keep the same order as
		// these writes.
		dest.writeByte((byte) (rewardEnabled ? 1 : 0));
	}
	
	
	private LVDOAdConfig(Parcel in) {
		this.adContent = in.readString();
		this.rewardEnabled = in.readByte() != 0;
	}
	public static final Parcelable.Creator<LVDOAdConfig> CREATOR = new Parcelable.Creator<LVDOAdConfig>() {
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

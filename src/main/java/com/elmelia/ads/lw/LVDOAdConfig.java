/*
 * Carries one fetched ad between components, its HTML markup and whether it is MRAID, and can be
 * packed into a Parcel so it travels as an intent extra to the ad activity.
 */
package com.elmelia.ads.lw;

import android.os.Parcel;
import android.os.Parcelable;

class LVDOAdConfig implements Parcelable
{
    private String adHtml;
    /**
     * Defaults to false, so a config built without setMraid counts as a plain HTML ad.
     */
    private boolean isMraid = false;

    public boolean isMraid()
    {
        return isMraid;
    }

    public void setMraid(boolean isMraid)
    {
        this.isMraid = isMraid;
    }

    public String getAdHtml()
    {
        return adHtml;
    }

    public void setAdHtml(String adHtml)
    {
        this.adHtml = adHtml;
    }

    public int describeContents() {return 0;}
    
    public LVDOAdConfig() {}

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other scrambles the data.
     */
    public LVDOAdConfig(Parcel source) {
        adHtml = source.readString();
        // Any nonzero byte reads as true; writeToParcel writes only 1 or 0.
        isMraid = (source.readByte() != 0);
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(adHtml);
		dest.writeByte((byte) (isMraid ? 1 : 0));
	}
	
	/**
	 * Android looks up this CREATOR field to rebuild instances, for example when
	 * getParcelableExtra decodes the activity's intent.
	 */
	public static Parcelable.Creator<LVDOAdConfig> CREATOR =
			 new Parcelable.Creator<LVDOAdConfig>() {
    		public LVDOAdConfig createFromParcel(Parcel in) {
    			return new LVDOAdConfig(in);
    		}
    		public LVDOAdConfig[] newArray(int size) {
    			return new LVDOAdConfig[size];
			}
	};
}

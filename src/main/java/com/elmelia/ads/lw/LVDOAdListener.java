/*
 * Callbacks an ad reports to: fetch success, failure with an error code, and screen and
 * leave-application events.
 */
package com.elmelia.ads.lw;

import com.elmelia.ads.lw.LVDOAdRequest.LVDOErrorCode;

public interface LVDOAdListener
{
	 public void onReceiveAd(LVDOAd ad);
	 public void onFailedToReceiveAd(LVDOAd ad, LVDOErrorCode errorCode);
	 public void onPresentScreen(LVDOAd ad);
	 public void onDismissScreen(LVDOAd ad);
	 public void onLeaveApplication(LVDOAd ad);
}

/*
 * A single callback that receives the LVDOAdView whose click opened the browser.
 */
package com.elmelia.ads.lw;

/**
 * Told when a click in the banner opens the in-app browser.
 */
public interface LVDOAdClickListener
{
	public void onClick(LVDOAdView view);
}

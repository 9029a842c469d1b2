/*
 * Callbacks for a preroll load: loaded partner names, a failure code, and the chosen winner.
 */
package com.elmelia.ads.lightweight;

import java.util.List;

public interface CordovaPrerollAdListener {

    void onPrerollAdLoaded(List<String> partnerNames);

    void onPrerollAdFailed(LVDOConstants.LVDOErrorCode code);

    void onPrerollAdWinnerSelected(String partnerName);


}

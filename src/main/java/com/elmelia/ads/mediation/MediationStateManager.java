package com.elmelia.ads.mediation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class maintain state of mediation process for each partner to limit the concurrent ad request count for each partner.
 */
public final class MediationStateManager {

    private static final String TAG = "MediationStateManager";

    /**
     * Entries older than 45000 ms count as stale.
     */
    private static final long TIMEOUT_MILLIS = 45 * 1000; // 45 seconds

    /**
     * Map to store PartnerName and RequestTime in MillisecondTime.
     */
    private static Map<String, Long> sRequests = new HashMap<>(128);

    /**
     * @param partnerName
     * @param adType
     * @return true if ad request is already in process to partner. Otherwise return false.
     */
    public static boolean isAdRequestInProgress(String partnerName, String adType) {
        synchronized (sRequests) {
            // The key is partnerName and adType joined with no separator, e.g. "X" + "banner"
            // gives "Xbanner".
            Long requestTime = sRequests.get(partnerName + adType);
            if (requestTime == null) {
                ElmeliaLogger.d(TAG, "isAdRequestInProgress(false) " + partnerName + adType);
                return false;
            } else {
                // check for the request time
                long time = System.currentTimeMillis();
                // The comparison is strict. Set at 1000 and checked at 46000 the request is still
                // in progress; checked at 46001 it is stale, removed and reported as not in
                // progress.
                if ((time - requestTime) > TIMEOUT_MILLIS) {
                    // Mediation is taking very long time to return response. Reset the entry for this partner.
                    sRequests.remove(partnerName + adType);
                    ElmeliaLogger.d(TAG, "isAdRequestInProgress(false) timeout: " + partnerName + adType);
                    return false;
                }
            }
            ElmeliaLogger.d(TAG, "isAdRequestInProgress(true) " + partnerName + adType);
            return true;
        }
    }

    /**
     * Method to set ad request in process flag
     *
     * @param partnerName
     * @param status
     */
    static void setAdRequestInProgress(String partnerName, String adType, boolean status) {
        synchronized (sRequests) {

            if (status) {
                ElmeliaLogger.d(TAG, "setAdRequestInProgress(true) " + partnerName + adType);
                // The stored timestamp is overwritten on every true call, which restarts the 45
                // second window.
                sRequests.put(partnerName + adType, System.currentTimeMillis());
            } else {
                ElmeliaLogger.d(TAG, "setAdRequestInProgress(false) " + partnerName + adType);
                sRequests.remove(partnerName + adType);
            }
        }
    }

    /**
     * Method to clear all the sRequests with given adType from sRequests.
     *
     * @param mediatorsList
     * @param adType
     */
    static void clearAdRequestInProgress(List<Mediator> mediatorsList, String adType) {
        // A null or empty list is a no-op.
        if (mediatorsList == null || mediatorsList.isEmpty()) {
            return;
        }
        // The first exception stops the loop, so mediators after it keep their in-progress
        // entries.
        try {
            for (int i = 0; i < mediatorsList.size(); i++) {
                Mediator mediator = mediatorsList.get(i);
                setAdRequestInProgress(MediatorUtils.getPartnerName(mediator), adType, false);
                ElmeliaLogger.e(TAG, "clearAdRequestInProgress() " + MediatorUtils.getPartnerName(mediator) + " adType: " + adType);
            }
        } catch (Exception e) {
            ElmeliaLogger.e(TAG, "clearAdRequestInProgress() failed: ", e);
        }
    }
}

/*
 * Records, per partner name and ad type, whether an ad request is in progress, using a static map
 * from the combined key to the time the request was marked. Callers mark a request with
 * setAdRequestInProgress(..., true), check it with isAdRequestInProgress, and clear it for one
 * partner or for a whole list of mediators. An entry older than 120 seconds counts as finished.
 * Every read and write of the map happens inside a block synchronized on the map.
 */
package com.elmelia.ads.lightweight;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediationStateManager {

    /**
     * The key is partnerName immediately followed by adType, and the value is
     * System.currentTimeMillis() at the moment the request was marked.
     */
    private static Map<String, Long> mediationAdFetchingProgressMap = new HashMap<String, Long>(128);

    static void clearAdRequestInProgress(List<Mediator> mediators, String adType){
        if((mediators == null) || (mediators.isEmpty())){
            return;
        }

        // Any exception ends the loop, so mediators after the failing one stay marked until they
        // time out or are cleared.
        try {
            int listSize = mediators.size();
            for(int i=0; i<listSize; i++){
                Mediator mediatorInfo = mediators.get(i);
                setAdRequestInProgress(MediatorUtils.partnerNameOf(mediatorInfo), adType, false);
                ElmeliaLogger.e("MediationStateManager", "clearAdRequestInProgress() "+MediatorUtils.partnerNameOf(mediatorInfo)+" adType: "+adType);
            }
        } catch (Exception ex) {
            ElmeliaLogger.e("MediationStateManager", "clearAdRequestInProgress() failed: ", ex);
        }
    }

    public static boolean isAdRequestInProgress(String partnerName, String adType){
        synchronized (mediationAdFetchingProgressMap) {
            Long refreshTime = mediationAdFetchingProgressMap.get(partnerName+adType);
            if (refreshTime == null) {
                ElmeliaLogger.d("MediationStateManager", "isAdRequestInProgress(false) "+partnerName+adType);
                return false;
            }
            // If a fetch in progress takes more than 120 sec,
            // then we return false saying that we can go ahead with fetching
            if (System.currentTimeMillis() - refreshTime > 120000L) {
                // Removing the stale entry means later checks return false right away. For
                // example, an entry marked at t=0 and checked at t=120001 ms returns false.
                mediationAdFetchingProgressMap.remove(partnerName+adType);
                ElmeliaLogger.d("MediationStateManager", "isAdRequestInProgress(false) timeout: "+partnerName+adType);
                return false;
            }
            ElmeliaLogger.d("MediationStateManager", "isAdRequestInProgress(true) "+partnerName+adType);
            return true;
        }
    }

     static void setAdRequestInProgress(String partnerName, String adType, boolean inProgress){
        synchronized (mediationAdFetchingProgressMap) {
            if (inProgress) {
                ElmeliaLogger.d("MediationStateManager", "setAdRequestInProgress(true) "+ partnerName+adType);
                mediationAdFetchingProgressMap.put(partnerName + adType, System.currentTimeMillis());
            } else {
                ElmeliaLogger.d("MediationStateManager", "setAdRequestInProgress(false) "+ partnerName+adType);
                mediationAdFetchingProgressMap.remove(partnerName + adType);
            }
        }
    }

}

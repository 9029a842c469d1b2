/*
 * Sorts mediators by priority and yield and picks a winner that has an ad. When several with-ad
 * mediators tie on the best priority and yield, one is chosen at random. The getters return
 * fallbacks for a null mediator or partner: 0 yield, null type or name, and -1 priority.
 */
package com.elmelia.ads.mediation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * util class (stateless) for probing/queueing mediators.
 */
class MediatorUtils {
    static float getYield(Mediator mediator) {
        if (mediator != null && mediator.mPartner != null)
            return mediator.mPartner.getYield();
        return 0f;
    }

    static String getType(Mediator mediator) {
        if (mediator != null && mediator.mPartner != null)
            return mediator.mPartner.getType();
        return null;
    }

    static String getPartnerName(Mediator mediator) {
        if (mediator != null && mediator.mPartner != null)
            return mediator.mPartner.getPartnerName();
        return null;
    }

    static int getPriority(Mediator mediator) {
        if (mediator != null && mediator.mPartner != null)
            return mediator.mPartner.getPriority();
        return -1;
    }

    static LVDOConstants.TrackingEvent getAdStatus(Mediator mediator) {
        return mediator == null ? null : mediator.getLVDOAdStatus();
    }

    static void sortMediators(List<Mediator> mediators) {
        Collections.sort(mediators, new Comparator<Mediator>() {
            @Override
            public int compare(Mediator mediator1, Mediator mediator2) {
                // Priority sorts ascending and ties sort by yield descending. For example, (1,
                // 0.5), (2, 0.9), (1, 0.8) sorts as (1, 0.8), (1, 0.5), (2, 0.9).
                int priorityDiff = mediator1.mPartner.getPriority() - mediator2.mPartner.getPriority();
                if (priorityDiff == 0) {
                    priorityDiff = Float.compare(mediator2.mPartner.getYield(), mediator1.mPartner.getYield());
                }
                return priorityDiff;
            }
        });
    }

    static Mediator pickWinner(List<Mediator> mediators) {
        if (mediators == null || mediators.isEmpty())
            return null;
        // The caller's list is sorted in place.
        sortMediators(mediators);
        Mediator winner = pickFuzzyBest(mediators);
        if (winner != null) {
            winner.setLVDOAdStatus(LVDOConstants.TrackingEvent.WON);
            return winner;
        }
        return null;
    }

    private static Mediator pickFuzzyBest(List<Mediator> sortedMediators) {
        if (sortedMediators.size() == 1) {
            if (sortedMediators.get(0).hasAd())
                return sortedMediators.get(0);
            else return null;
        }

        //collect same yield and priority mediator once a mediator with Ad found
        List<Mediator> group = new ArrayList<>(sortedMediators.size());
        // -100 for both marks that no group has started yet.
        float yield = -100.0f;
        int priority = -100;
        for (int i = 0; i < sortedMediators.size(); i++) {
            Mediator m = sortedMediators.get(i);
            // Mediators without an ad are skipped and do not end the group. For example, in
            // A(1,0.8,ad), B(1,0.8,no ad), C(1,0.8,ad), D(2,0.9,ad), the group is A and C, and it
            // stops at D.
            if (m.hasAd()) {
                if (yield == -100.0f && priority == -100) {
                    yield = getYield(m);
                    priority = getPriority(m);
                    group.add(m);
                } else if (yield == getYield(m) && priority == getPriority(m))
                    group.add(m);
                else break; //yield/priority changed. group is over.
            }
        }

        if (group.size() > 1) {
            // Each group member is equally likely to be picked.
            int index = new Random().nextInt(group.size());
            ElmeliaLogger.d("MediatorUtils", "fuzzyBest index: " + index + " of " + group.size() + " in group. total mediators: " + sortedMediators.size());
            return group.get(index);
        } else if (group.size() == 1)
            return group.get(0);

        return null;
    }
}

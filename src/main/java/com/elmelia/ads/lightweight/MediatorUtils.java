package com.elmelia.ads.lightweight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * These accessors treat a null mediator or null mPartner as defaults: yield 0, type and name null,
 * priority -1.
 */
class MediatorUtils {

  /**
   * Returns the partner's yield, not its efficiency. pickFuzzyBest groups mediators by this value.
   */
  static float yieldOf(Mediator mediator) {
    if(mediator == null || mediator.mPartner == null)
      return 0;
    return mediator.mPartner.getYield();
  }

  static String typeOf(Mediator mediator) {
    if(mediator == null || mediator.mPartner == null)
      return null;
    return mediator.mPartner.getType();
  }

  static String partnerNameOf(Mediator mediator) {
    if(mediator == null || mediator.mPartner == null)
      return null;
    return mediator.mPartner.getPartnerName();
  }

  static int priorityOf(Mediator mediator) {
    if(mediator == null || mediator.mPartner == null)
      return -1;
    return mediator.mPartner.getPriority();
  }

  /**
   * Sort in ascending order by priority. Mediators with the same priority
   * are sorted in descending order by yield.
   */
  static void sortByPriority(List<Mediator> mediators) {

    // Dereferences mPartner directly, so every listed mediator needs a non-null mPartner. Sorts
    // the caller's list in place.
    Collections.sort(mediators, new Comparator<Mediator>() {
      private int compareMediators(Mediator mediator1, Mediator mediator2) {

        int sign = 1;
        // A lower priority value sorts first. Priorities 1 and 3 give -2, so 1 comes before 3.
        int value = mediator1.mPartner.getPriority() - mediator2.mPartner.getPriority();
        if(value != 0)
          return sign * value;

        // Arguments are swapped to sort yield in descending order. At equal priority, yield 2.5
        // sorts before 1.0.
        return sign * Float.compare(mediator2.mPartner.getYield(), mediator1.mPartner.getYield());
      }

      @Override
      public int compare(Mediator mediator1, Mediator mediator2) {
        return compareMediators(mediator1, mediator2);
      }
    });
  }

  /**
   * Sorts the mediators and picks the best one that has an ad. If there are
   * multiple mediators with the same top priority and yield, a random one from
   * the group is selected. If none of the mediators has an ad, returns null.
   */
  static Mediator selectBest(List<Mediator> mediators) {

    if(mediators == null || mediators.isEmpty())
      return null;

    sortByPriority(mediators);

    Mediator best = pickFuzzyBest(mediators);

    if(best != null) {
      // Only the chosen mediator is marked WON. The rest keep their status.
      best.setStatus(LVDOConstants.ResultCode.WON);
    }
    return best;
  }

  /*
   * Gather the mediators that are equal to top mediator's yield and priority. Return one at random.
   */
  private static Mediator pickFuzzyBest(List<Mediator> mediators) {
    // For only one mediator, it must have an ad.
    if(mediators.size() == 1) {
      if(mediators.get(0).isHasAd())
        return mediators.get(0);
      else
        return null;
    }

    List<Mediator> match = new ArrayList<Mediator>(mediators.size());
    // -100 in both marks that no mediator with an ad has been seen yet.
    float yield = -100;
    int priority = -100;
    for(int i = 0; i < mediators.size(); i++) {
      Mediator mediator = mediators.get(i);

      // Only returned mediators with ads matter.
      if(mediator.isHasAd()) {
        // First returned mediator
        if(yield == -100 && priority == -100) {
          yield = yieldOf(mediator);
          priority=priorityOf(mediator);
          match.add(mediator);
        }
        else {
          // Still matching yield value
          if(yield== yieldOf(mediator) && priority ==
                  priorityOf(mediator) ) {
            match.add(mediator);
          }
          else {
            // Different yield value means no other matches
            break;
          }
        }
      }
    }

    if(match.size() > 1) {
      // Multiple mediators have same yield, pick one at random.
      int index = new Random().nextInt(match.size());
      ElmeliaLogger.d("MediatorUtils", "fuzzyBest index: " + index + " of " + match.size() + " in group. total mediators: " + mediators.size());
      return match.get(index);
    }
    else if(match.size() == 1) {
      return match.get(0);
    }
    else {
      // No mediator has an ad
      return null;
    }
  }

}

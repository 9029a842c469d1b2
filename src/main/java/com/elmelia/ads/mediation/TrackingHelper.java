/*
 * Turns mediation results into tracking items, stores them in the tracking database and posts the
 * stored auctions as JSON to a tracker endpoint. Every entry point builds its AuctionItem values
 * and then queues the database and network work on EventQueueManager. Queued tasks lock the
 * TrackingDatabase instance, the same monitor its synchronized methods use, so saving, building
 * the payload, posting and clearing run as one step. Each post carries every auction still stored,
 * and the tables are cleared only after an HTTP 200. Rows left after a failed or skipped post
 * therefore go out with the next successful one.
 */
package com.elmelia.ads.mediation;

import android.content.Context;

import com.elmelia.ads.mediation.TrackingDatabase.Auction;
import com.elmelia.ads.mediation.TrackingDatabase.AuctionItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores auction tracking items and sends them to the tracker endpoint.
 */
class TrackingHelper {

    /**
     * Returns true as soon as any partner's status label equals the WON label. Partners without a
     * status are skipped, and an empty list gives false.
     */
    private static boolean hasWonAuction(List<Mediator> partners) {
        
        Mediator mediator;
        for (int i = 0; i < partners.size(); i++) {
            mediator = partners.get(i);
            if (mediator.getLVDOAdStatus() != null && 
                    mediator.getLVDOAdStatus().getLabel().equals(LVDOConstants.TrackingEvent.WON.getLabel())) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Stores the items of the given partners and sends them immediately when no partner won the auction.
     * 
     * @param ctx
     * @param partners
     */
    static void sendAuctionsImmediately(final Context ctx, final List<Mediator> partners) {
        
        EventQueueManager.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    // Locking the shared database instance keeps other queued tasks from saving or
                    // clearing between this task's saves, payload build and clear.
                    synchronized (TrackingDatabase.getInstance(ctx)) {
                        String trackerEndpoint = null;
                        
                        for (int i = 0; partners != null && i < partners.size(); i++) {
                            Mediator mediator = partners.get(i);
                            
                            // The test stays true until a non-null endpoint is found, so the first
                            // partner that has one supplies it.
                            if (trackerEndpoint == null) trackerEndpoint = mediator.getTrackerEndpoint(); //  only the first endpoint is used.
                            AuctionItem item = buildItemFromMediator(mediator);
                            // Every partner's item is stored before the payload is built, so all
                            // of them appear in it together with older stored rows.
                            TrackingDatabase.getInstance(ctx).saveAuctionItem(item);
                        }

                        // Send tracking data to tracker servers.
                        JSONObject payload = buildPayload(ctx);

                        // Should not send requests to partners if they have won the Auction. No failed/timedout messages should be sent if there is a winner of the round.
                        if (!hasWonAuction(partners) && trackerEndpoint != null) {
                            // When a partner has won, the items remain stored and go out with a
                            // later successful post. With no partners or no endpoint, nothing is
                            // posted.
                            HttpClient.HttpResponse result = new HttpClient(trackerEndpoint).post(payload.toString());

                            ElmeliaLogger
                                    .d("TrackingHelper", "trackEventSendImmediate: result: " + result);

                            // Only a 200 response clears the tables; any other code keeps the rows
                            // for a later send.
                            if (result.responseCode == 200) {
                                TrackingDatabase db = TrackingDatabase.getInstance(ctx);
                                db.clearAll();
                            }
                        }
                        return;
                    }
                } catch (Throwable t) {
                    // Errors are only logged, and rows already saved stay in the database.
                    ElmeliaLogger.e("TrackingHelper", "trackEventSendImmediate() failed, will re-try later.", t);
                }
            }
        });
                
            }
    
    /**
     * Stores the data into the database
     * @param ctx
     * @param mediator
     */
    static void saveMediatorItem(Context ctx, Mediator mediator) {
        // Queued without sending; the item waits in the database for a later post by
        // sendAuctionsImmediately or trackEventImmediately.
        storeAuctionItem(ctx, false, buildItemFromMediator(mediator));
    }
    
    static void saveMediatorStatus(Context ctx, Mediator mediator, String status) {
        // Like saveMediatorItem, but the given status is stored as the measure instead of the
        // mediator's own status label.
        storeAuctionItem(ctx, false, buildItemWithStatus(mediator, status));
    }

    static void saveMediatorResult(Context ctx, Mediator mediator, Partner partner, int responseTime, String status) {
        // Partner fields and response time come from the arguments; auction id, secret and
        // endpoint come from the mediator.
        storeAuctionItem(ctx, false, buildItemWithPartner(mediator, partner, responseTime, status));
    }

    static void trackEventImmediately(Context ctx, String vdoAuctionId, String status, String partnerId, String partnerYield, String partnerPriority,
            String partnerResponseTime, String vdoAuctionSecret, String trackerEndpoint) {
        AuctionItem item = buildAuctionItem(vdoAuctionId, status, partnerId, partnerYield, partnerPriority, partnerResponseTime, vdoAuctionSecret, trackerEndpoint);

        // This is the only caller that passes true, so the item is stored and then the whole
        // database is posted to trackerEndpoint.
        storeAuctionItem(ctx, true, item);
    }
    
    private static void storeAuctionItem(final Context ctx, final boolean sendImmediately, final AuctionItem item) {
        EventQueueManager.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                
                // The lock spans save, post and clear, as in sendAuctionsImmediately, so tasks
                // from both paths cannot interleave on the database.
                synchronized (TrackingDatabase.getInstance(ctx)) {
                    // First store auction in local database
                    TrackingDatabase.getInstance(ctx).saveAuctionItem(item);
                    if (sendImmediately) {
                        try {
                            
                            // Send tracking data to tracker servers.
                            String trackerEndpoint = item.extra1;
                            // The payload is built after the save, so it includes this item.
                            // Unlike sendAuctionsImmediately, no winner check is made before
                            // posting.
                            JSONObject payload = buildPayload(ctx);
                            HttpClient.HttpResponse result = new HttpClient(trackerEndpoint).post(payload.toString());
                            
                            ElmeliaLogger.d("TrackingHelper", "saveAuctionItem: result: " + result);
                            
                            if (result.responseCode == 200) {
                                TrackingDatabase db = TrackingDatabase.getInstance(ctx);
                                db.clearAll();
                            }
                        } catch (Throwable t) {
                            // A failed post leaves this item and all earlier rows in place.
                            ElmeliaLogger.e("TrackingHelper", "trackEventSendImmediate() failed", t);
                        }
                    }
                }
                
            }
        });
    }
    
    /**
     * The timestamp is taken here when the item is built, in UTC, not later when the queued task
     * runs. The endpoint is kept in extra1, where storeAuctionItem reads it back.
     */
    private static AuctionItem buildAuctionItem(String vdoAuctionId, String status, String partnerId, String partnerYield, String partnerPriority,
            String partnerResponseTime, String vdoAuctionSecret, String trackerEndpoint) {
        
        AuctionItem item = new AuctionItem();
        
        item.auctionId = vdoAuctionId;
        item.measure = status;
        item.partnerId = partnerId;
        item.yield = partnerYield;
        item.pri = partnerPriority;
        item.responseTime = partnerResponseTime;
        item.timestamp = LVDOAdUtil.getUTCNowTimestamp();
        item.auctionSecret = vdoAuctionSecret;
        item.extra1 = trackerEndpoint;
        
        return item;
    }
    
    /**
     * Yield, priority and response time are turned into their string form by concatenation with an
     * empty string.
     */
    private static AuctionItem buildItemFromMediator(Mediator mediator) {
        return buildAuctionItem(
                mediator.getAuctionId(),
                mediator.getLVDOAdStatus().getLabel(),
                  mediator.mPartner.getPartnerId(),
                  mediator.mPartner.getYield() + "",
                  mediator.mPartner.getPriority() + "",
                  mediator.getResponseTime() + "",
                  mediator.getAuctionSecret(),
                  mediator.getTrackerEndpoint());
    }
    
    private static AuctionItem buildItemWithStatus(Mediator mediator, String status) {
        return buildAuctionItem(
                mediator.getAuctionId(),
                status,
                  mediator.mPartner.getPartnerId(),
                  mediator.mPartner.getYield() + "",
                  mediator.mPartner.getPriority() + "",
                  mediator.getResponseTime() + "",
                  mediator.getAuctionSecret(),
                  mediator.getTrackerEndpoint());
    }
    
    private static AuctionItem buildItemWithPartner(Mediator mediator, Partner partner, int responseTime, String status) {
        return buildAuctionItem(
                mediator.getAuctionId(),
                status, 
                partner.getPartnerId(), 
                partner.getYield() + "", 
                partner.getPriority() + "", 
                responseTime + "", 
                mediator.getAuctionSecret(), 
                mediator.getTrackerEndpoint());
    }
    
    /**
     * Produces {"version": SDK version, "auctions": [...]} from everything currently stored,
     * reading the database through getAllAuctions.
     */
    static JSONObject buildPayload(Context ctx) throws JSONException {
        
        // put root json attributes
        JSONObject payload = new JSONObject();
        payload.put("version", LVDOConstants.SDK_VERSION);
        
        // add auctions
        payload.put("auctions", buildAuctionsJson(ctx));

        return payload;
    }
    
    /**
     * [{id: value, secret: value, trackers: [{measure: value, pri: value, yield: value, timestamp: value, partner_id: value, response_time: value}]}]
     * @return not null.
     * @throws JSONException 
     */
    private static JSONArray buildAuctionsJson(Context ctx) throws JSONException {

        JSONArray auctionsJson = new JSONArray();
        
        List<Auction> auctions = TrackingDatabase.getInstance(ctx).getAllAuctions();
        
        for (int i = 0; i < auctions.size(); i++) {
            
            Auction auction = auctions.get(i);
            JSONObject auctionJson = new JSONObject();
            auctionJson.put("id", auction.auctionId);
            // The auction-level secret is taken from its items, since the auction table has no
            // secret column.
            auctionJson.put("secret", getSecret(auction));
            
            JSONArray itemsJson = new JSONArray();
            for (int j = 0; j < auction.items.size(); j++) {
                
                AuctionItem item = auction.items.get(j);
                JSONObject itemJson = new JSONObject();
                
                // Null fields are left out rather than written as JSON null. The auctionSecret and
                // extra columns are never sent per item.
                if (item.measure != null) {
                    itemJson.put("measure", item.measure);
                }
                
                if (item.timestamp != null) {
                    itemJson.put("timestamp", item.timestamp);
                }

                // may be null
                if (item.partnerId != null) {
                    itemJson.put("partner_id", item.partnerId);
                }

                // priority : may be null
                if (item.pri != null) {
                    itemJson.put("pri", item.pri);
                }

                // may be null
                if (item.responseTime != null) {
                    itemJson.put("response_time", item.responseTime);
                }

                // may be null
                if (item.yield != null) {
                    itemJson.put("yield", item.yield);
                }
                
                itemsJson.put(itemJson);
            }

            auctionJson.put("trackers", itemsJson);
            
            auctionsJson.put(auctionJson);
        }
        
        return auctionsJson;
    }
    
    /**
     * Returns the first item's secret. An auction with no items gets null, and JSONObject.put with
     * a null value removes the key, so that auction has no "secret" field.
     */
    private static String getSecret(Auction a) {
        
        if (a.items != null && !a.items.isEmpty()) return a.items.get(0).auctionSecret;
        
        return null; // no items, so no secret
    }
    
}

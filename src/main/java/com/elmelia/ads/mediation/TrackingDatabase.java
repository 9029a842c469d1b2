/*
 * Keeps a local SQLite record of mediation auctions and the per-partner tracking items that belong
 * to them, in two tables linked by aucPkId. A single shared instance opens the database through an
 * inner SQLiteOpenHelper, whose create and upgrade hooks build the schema. Saving an item first
 * finds or inserts its parent auction by auctionId, so the item can carry the parent's row key.
 * Reading rebuilds each auction and attaches its items. The public methods synchronize on the
 * instance, and clearAll empties both tables, dropping and re-creating them once the auction key
 * has grown past a threshold.
 */
package com.elmelia.ads.mediation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class encapsulates the management of our internal Sqlite database.
 * 
 */
final class TrackingDatabase {
    static final String TAG = "TrackingDb";
    
    /** parent entity. */
    static class Auction {
        /**
         * Mirrors the aucPkId row key. It is 0 until the auction is stored, and saveAuction uses
         * that 0 to decide whether to insert.
         */
        int pkId;
        String auctionId;
        String sdkVersion;
        /**
         * Filled only by getAllAuctions; an Auction returned by getAuction or built for
         * saveAuction keeps this list empty.
         */
        List<AuctionItem> items = new ArrayList<AuctionItem>(32);
    }
    
    /** child entity */
    static class AuctionItem {
        /**
         * Row key of the item table. It stays 0 until saveAuctionItem inserts the item, and an
         * item with a non-zero id is never saved again.
         */
        int id;
        
        /** foreign key for relationship to parent. */
        int aucPkId;
        
        String partnerId;
        String measure;
        String responseTime;
        String yield;
        String pri;
        String auctionId;
        String auctionSecret;
        String timestamp;
        
        /** reuse for partner's tracking url */
        String extra1;
        String extra2;
        String extra3;
    }
    
    /**
     * Created on the first getInstance call and kept afterwards, so the helper holds the Context
     * passed on that first call.
     */
    private static TrackingDatabase instance;

    private final static String CHOCOLATE_AUCTION_TABLE = "chocolate_auction";
    private final static String CHOCOLATE_AUCTION_ITEM_TABLE = "chocolate_auction_item";
    
    private DatabaseHelper helper;
    
    private TrackingDatabase(Context ctx) {
        // Schema version 1 is compared by SQLiteOpenHelper with the stored version; raising it
        // makes onUpgrade wipe both tables.
        helper = new DatabaseHelper(ctx, null, null, 1);
    }

    /**
     * Synchronized on the class, so two threads making the first call at the same time still share
     * one instance.
     */
    synchronized static TrackingDatabase getInstance(Context ctx) {
        if (instance == null) {
            instance = new TrackingDatabase(ctx);
        }
        
        return instance;
    }
    
    /**
     * Returns the database name this app uses.
     */
    public final static String getDatabaseName() {
        return "chocolate_mediation_history.db";
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        
        public DatabaseHelper(Context ctx, String name, SQLiteDatabase.CursorFactory factory, int version) {
            // The name and factory parameters are not passed on: the file name always comes from
            // getDatabaseName() and no cursor factory is set.
            super(ctx, TrackingDatabase.getDatabaseName(), null, version);
        }

        /** Creates the tables and indexes of a new database. */
        public void onCreate(SQLiteDatabase db) {
            // The tables must exist before the indexes that reference them are built.
            createTables(db);
            createIndexes(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // drop both tables and re-create the schema
            dropTables(db);
            // Stored tracking rows are discarded on upgrade, not migrated.
            onCreate(db);
        }
    }
    
    /**
     * Each index is created in its own try block, so a failure on the first still lets the second
     * be attempted; errors are only logged. Used both on first creation and after clearAll drops
     * the tables.
     */
    private void createIndexes(SQLiteDatabase db) {

        try {
            String createIndexSql = "CREATE INDEX %s ON %s(%s);";
            db.execSQL(String.format(createIndexSql, CHOCOLATE_AUCTION_TABLE + "_auctionIdIndex",
                    CHOCOLATE_AUCTION_TABLE, "auctionId"));
        } catch (Throwable t) {
            ElmeliaLogger.e(TAG, "Error creating database index: ", t);
        }
        
        try {
            String createIndexSql = "CREATE INDEX %s ON %s(%s);";
            db.execSQL(String.format(createIndexSql, CHOCOLATE_AUCTION_ITEM_TABLE + "_aucPkIdIndex",
                    CHOCOLATE_AUCTION_ITEM_TABLE, "aucPkId"));
        } catch (Throwable t) {
            ElmeliaLogger.e(TAG, "Error creating database index: ", t);
        }
    }

    private void dropTables(SQLiteDatabase db) {
        // The "if exists" form lets this run when a table is already missing.
        db.execSQL("drop table if exists " + CHOCOLATE_AUCTION_TABLE);
        db.execSQL("drop table if exists " + CHOCOLATE_AUCTION_ITEM_TABLE);
    }

    /**
     * aucPkId and id use AUTOINCREMENT, so SQLite keeps counting up after rows are deleted; only
     * dropping the table restarts numbering, which clearAll relies on. If the first statement
     * fails, the second is not run, and the error is only logged.
     */
    private void createTables(SQLiteDatabase db) {
        try {
            // create table
            db.execSQL("CREATE TABLE " + CHOCOLATE_AUCTION_TABLE + " ("
                    + " aucPkId INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "auctionId TEXT," 
                    + " sdkVersion TEXT" 
                    + " )");
            
            // create table
            db.execSQL("CREATE TABLE " + CHOCOLATE_AUCTION_ITEM_TABLE + " ("
                    + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "aucPkId" + " INTEGER DEFAULT 0,"
                    + " partnerId TEXT,"
                    + " measure TEXT,"
                    + " responseTime TEXT,"
                    + " yield TEXT,"
                    + " pri TEXT,"
                    + " auctionId TEXT,"
                    + " auctionSecret TEXT,"
                    + " timestamp TEXT,"
                    + " extra1 TEXT,"
                    + " extra2 TEXT,"
                    + " extra3 TEXT"
                    + " ); ");

        } catch (Throwable t) {
            ElmeliaLogger.e(TAG, "Error creating database.  Very bad: ", t);
        }
    }

    /**
     * Expects every column of the item table in cv, as filled by cursorRowToContentValues.
     * getAsInteger returns an Integer, so a missing id or aucPkId would throw on unboxing, and
     * getAuctionItems would then return only the items read so far.
     */
    private AuctionItem toAuctionItem(ContentValues cv) {
        AuctionItem item = new AuctionItem();
        
        item.aucPkId = cv.getAsInteger("aucPkId");
        item.auctionId = cv.getAsString("auctionId");
        item.auctionSecret = cv.getAsString("auctionSecret");
        item.id = cv.getAsInteger("id");
        item.measure = cv.getAsString("measure");
        item.partnerId = cv.getAsString("partnerId");
        item.pri = cv.getAsString("pri");
        item.responseTime = cv.getAsString("responseTime");
        item.timestamp = cv.getAsString("timestamp");
        item.yield = cv.getAsString("yield");
        
        item.extra1 = cv.getAsString("extra1");
        item.extra2 = cv.getAsString("extra2");
        item.extra3 = cv.getAsString("extra3");
        
        return item;
    }

    /**
     * The id key is left out so the table assigns it on insert; the new key comes back as the row
     * id from replace.
     */
    private ContentValues itemToValues(AuctionItem item) {
        ContentValues cv = new ContentValues();
        
        cv.put("aucPkId", item.aucPkId);
        cv.put("auctionId", item.auctionId);
        cv.put("auctionSecret", item.auctionSecret);
        cv.put("extra1", item.extra1);
        cv.put("extra2", item.extra2);
        cv.put("extra3", item.extra3);
        cv.put("measure", item.measure);
        cv.put("partnerId", item.partnerId);
        cv.put("pri", item.pri);
        cv.put("responseTime", item.responseTime);
        cv.put("timestamp", item.timestamp);
        cv.put("auctionSecret", item.auctionSecret);
        cv.put("yield", item.yield);
        
        return cv;
    }
    
    /**
     * Only the three auction columns are read; the items list stays empty here.
     */
    private Auction toAuction(ContentValues cv) {
        Auction auction = new Auction();

        auction.auctionId = cv.getAsString("auctionId");
        auction.pkId = cv.getAsInteger("aucPkId");
        auction.sdkVersion = cv.getAsString("sdkVersion");

        return auction;
    }
    
    /**
     * aucPkId is left out so AUTOINCREMENT assigns it when the row is inserted.
     */
    private ContentValues auctionToValues(Auction auction) {
        ContentValues cv = new ContentValues();

        cv.put("auctionId", auction.auctionId);
        cv.put("sdkVersion", auction.sdkVersion);
        
        return cv;
    }
    
    /**
     * Returns the highest auction key, or 0 if the query throws. Example: with auction keys 3 to
     * 70 stored it returns 70, which is above the reclaim threshold used by clearAll.
     */
    private int getMaxPrimaryKey(SQLiteDatabase db) {
        Cursor cursor = null;
        int max = 0;

        try {
            String query = String.format("select max(aucPkId) from " + CHOCOLATE_AUCTION_TABLE);
            cursor = db.rawQuery(query, null);

            if (cursor != null) {
                cursor.moveToFirst();
                max = cursor.getInt(0);
            }
            
            cursor.close();
        } catch (Throwable t) {
            ElmeliaLogger.e(TAG, "getCurrentPrimaryKey(): ", t);
        }

        return max;
    }
    
    /**
     * Reads every item whose aucPkId equals the given auction key. On an error it logs and returns
     * the items gathered up to that point.
     */
    private List<AuctionItem> getAuctionItems(int auctionPkId) {
        List<AuctionItem> items = new ArrayList<AuctionItem>();

        try {
            SQLiteDatabase db = helper.getReadableDatabase();

            String query = String.format("select * from "+CHOCOLATE_AUCTION_ITEM_TABLE+" where aucPkId = " + auctionPkId);

            Cursor cursor = db.rawQuery( query, null);

            ContentValues cv = new ContentValues();

            while (cursor.moveToNext()) {
                // Every row has the same columns, so each call overwrites all keys left in the
                // reused cv by the previous row.
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                AuctionItem item = toAuctionItem(cv);

                items.add(item);
            }
            
            cursor.close();

        } catch (Throwable t) {
            ElmeliaLogger.e(TAG, "Error in getting auction items: ", t);
        }

        return items;
    }
    
    /**
     * Gets the Auction object with the given auctionId.
     * 
     * @param auctionId
     * @return Auction or null.
     */
    public synchronized Auction getAuction(String auctionId) {
        Auction result = null;
        
        try {
            SQLiteDatabase db = helper.getReadableDatabase();

            // auctionId is bound as a query argument rather than concatenated into the SQL text,
            // so its value is matched literally.
            String query = String.format("select * from "+CHOCOLATE_AUCTION_TABLE+" where auctionId = ?");
            Cursor cursor = db.rawQuery( query, new String[] { auctionId });
            
            ContentValues cv = new ContentValues();
            
            // only the first matching row is used.
            if (cursor.moveToNext()) {
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                result = toAuction(cv);
            }
            
            cursor.close();
            
        } catch (Throwable t) {
            ElmeliaLogger.e(TAG, "Error in getting auction: ", t);
        }

        return result;
    }
    
    /**
     * Save an Auction object.
     */
    public synchronized void saveAuction(Auction auction) {
        // An auction with a non-zero pkId is left unchanged, so saving the same object twice
        // inserts one row.
        if (auction.pkId != 0) return;
        
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // replace returns the new row id, or -1 on error, and that value is stored as pkId.
            long rowId = db.replace(CHOCOLATE_AUCTION_TABLE, null, auctionToValues(auction));
            auction.pkId = (int)rowId;
            
            ElmeliaLogger.i(TAG, "inserted auction: rowId: " + rowId);

        } catch (Throwable t) {
            ElmeliaLogger.e(TAG, "Error in storing: ", t);
        }
        
    }

    /**
     * Save an AuctionItem object.
     */
    public synchronized void saveAuctionItem(AuctionItem item) {
        // Items that already hold a row id are skipped, so one item object is stored at most once.
        if (item.id != 0) return;
        
        
        // Java monitors are reentrant, so the synchronized getAuction and saveAuction run under
        // the lock this method already holds. The lookup and the insert therefore cannot
        // interleave with another save.
        Auction auction = getAuction(item.auctionId);
        
        // store the parent auction first if it is not in the database yet.
        if (auction == null) {
            // Example: the first item for auction id A finds no row, so A is inserted with the
            // current SDK version. On a fresh table A gets pkId 1, which becomes the item's
            // aucPkId below.
            auction = new Auction();
            auction.sdkVersion = LVDOConstants.SDK_VERSION;
            auction.auctionId = item.auctionId;
            this.saveAuction(auction);
        }
        
        item.aucPkId = auction.pkId;
        
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            long rowId = db.replace(CHOCOLATE_AUCTION_ITEM_TABLE, null, itemToValues(item));
            item.id = (int)rowId;
            
            ElmeliaLogger.i(TAG, "inserted auction item: rowId: " + rowId);

        } catch (Throwable t) {
            ElmeliaLogger.e(TAG, "Error in storing: ", t);
        }
        
    }

    /**
     * When the global max primary key for the app exceeds this threshold, the tables will be dropped and re-created to reclaim space from the released records.
     */
    private final static int PK_RECLAIM_THRESHOLD = 64;
    
    /**
     * Clear the tables. As long as the 'global max primary key' does not exceed the PK_RECLAIM_THRESHOLD, the tables should only be purged.
     * When it does, then the DROP TABLE should be called to re-claim sqlite space.
     * 
     * @return the number of deleted auction items.
     */
    public synchronized int clearAll() {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            
            // The highest key is read before the delete, because the rows are gone afterwards.
            int maxPk = getMaxPrimaryKey(db);
            
            // A where clause of "1" matches every row and makes delete return the number of
            // removed rows.
            int rowsAuctions = db.delete(CHOCOLATE_AUCTION_TABLE, "1", null);
            int rowsAuctionItems = db.delete(CHOCOLATE_AUCTION_ITEM_TABLE, "1", null);
            
            ElmeliaLogger.d(TAG, "pk max: " + maxPk + " deleted " + rowsAuctions + " auctions. " + rowsAuctionItems + " auction items.");
            
            // Example: if the highest stored auction key is 65, then 65 > 64, so both tables are
            // dropped and rebuilt and keys restart at 1. With a highest key of 64, rows are only
            // deleted and numbering keeps counting up.
            if (maxPk > PK_RECLAIM_THRESHOLD) {
                // drop tables thus reducing database size and then re-create them for future tracking activity.
                dropTables(db);
                createTables(db);
                createIndexes(db);
            }
            
            // Only the item count is returned; the auction count is only logged. On any error 0 is
            // returned, the same as for an empty database.
            return rowsAuctionItems;
        } catch (Throwable t) {
            ElmeliaLogger.e(TAG, "Error in deleting all rss: ", t);
            return 0;
        }
    }
    
    /**
     * Gets all auctions & auction items currently in the database.
     * @return not null.
     */
    public synchronized List<Auction> getAllAuctions() {
        // Each auction's items come from a separate getAuctionItems query on its key. On an error
        // the list holds the auctions read so far.
        List<Auction> auctions = new ArrayList<Auction>();

        try {
            SQLiteDatabase db = helper.getReadableDatabase();

            String query = String.format("select * from " + CHOCOLATE_AUCTION_TABLE);

            Cursor cursor = db.rawQuery(query, null);

            ContentValues cv = new ContentValues();

            while (cursor.moveToNext()) {
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                Auction auction = toAuction(cv);
                auctions.add(auction);
                auction.items.addAll(getAuctionItems(auction.pkId));
            }
            
            cursor.close();

        } catch (Throwable t) {
            ElmeliaLogger.e(TAG, "Error in getting all auctions: ", t);
        }

        return auctions;
    }
}

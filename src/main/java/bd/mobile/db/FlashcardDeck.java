/*
 * Each instance both holds one row of the flashcard_decks table and runs the queries for that
 * table through DbHelper. Every database method calls open(), runs its statement and then calls
 * close(), so no connection stays with the object between calls. Row reads all go through
 * loadByCursor, and list queries build one new FlashcardDeck per row, sharing this instance's
 * context. Card data is fetched through Flashcard objects built from the same context. The
 * upload_to_server column carries the sync cycle: update(true) sets 1, the getUnsynced methods
 * move 1 to 2 after reading, and markAllDecksAsUploadedToServer turns 2 into 0.
 */
package bd.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import bd.mobile.helpers.Helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashcardDeck implements Parcelable {

    // Database fields
    private SQLiteDatabase database;
    /**
     * Created only by the Context constructor; a deck rebuilt from a Parcel has neither this nor
     * the context, so only its field accessors can be used, not its database methods.
     */
    private DbHelper dbHelper;
    /**
     * Passed to every Flashcard and FlashcardDeck this instance creates, so they reach the same
     * database.
     */
    private Context dbHelperContext;

    /**
     * Local row id; 0 means the deck has no stored row, which exists() relies on.
     */
    private int id;
    private int server_id;
    private String name;
    private String subject;
    private String description;
    private String dt_update;
    private int user_id;
    /**
     * This and the next flags are stored as ints; the validators below treat any value above 0 as
     * true.
     */
    private int is_public;
    private int is_trending;
    /**
     * 0 means synced, 1 means changed and waiting, 2 means sent in a payload and waiting for the
     * server's answer.
     */
    private int upload_to_server;
    private int is_deleted;
    /**
     * Null means not favored; otherwise it holds the time the deck was favored, formatted by the
     * caller's SimpleDateFormat.
     */
    private String dt_favored;
    /**
     * Filled only through setFlashcards; it is not stored, not parcelled and not used by toJson,
     * which queries cards afresh.
     */
    private ArrayList<Flashcard> flashcards;

    /**
     * init() leaves id at 0, so a new instance reports exists() false until it is loaded.
     */
    public FlashcardDeck(Context context) {
        dbHelper = new DbHelper(context);
        dbHelperContext = context;
        init();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value. flashcards is left null.
     */
    private FlashcardDeck(Parcel in) {
        id = in.readInt();
        server_id = in.readInt();
        name = in.readString();
        subject = in.readString();
        description = in.readString();
        dt_update = in.readString();
        user_id = in.readInt();
        is_public = in.readInt();
        is_trending = in.readInt();
        upload_to_server = in.readInt();
        is_deleted = in.readInt();
        dt_favored = in.readString();
    }

    /**
     * A writable database is fetched on every call, and each method below opens before its first
     * statement.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closing is skipped while DbHelper reports an asynchronous installation, leaving the
     * connection open for it.
     */
    public void close() {
        if(!dbHelper.isAsyncInstallationHappening()){
            dbHelper.close();
        }
    }

    private void init() {
        setValues(0, 0, null, null, null, null, 0, 0, 0, 0, 0, null);
    }

    /**
     * Positional parameters: a swapped argument in init or loadByCursor silently stores a value in
     * the wrong field.
     */
    private void setValues(int id, int serverId, String name, String subject, String description, String dt_update, int user_id, int is_public, int is_trending, int upload_to_server, int is_deleted, String dt_favored) {
        this.id = id;
        this.server_id = serverId;
        this.name = name;
        this.subject = subject;
        this.description = description;
        this.dt_update = dt_update;
        this.user_id = user_id;
        this.is_public = is_public;
        this.is_trending = is_trending;
        this.upload_to_server = upload_to_server;
        this.is_deleted = is_deleted;
        this.dt_favored = dt_favored;
    }

    // Object getters / setters
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getServer_id() {
        return server_id;
    }

    public void setServer_id(int server_id) {
        this.server_id = server_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDt_update() {
        return dt_update;
    }

    public void setDt_update(String dt_update) {
        this.dt_update = dt_update;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getIs_public() {
        return is_public;
    }

    public void setIs_public(int is_public) {
        this.is_public = is_public;
    }

    public int getIs_trending() {
        return is_trending;
    }

    public void setIs_trending(int is_trending) {
        this.is_trending = is_trending;
    }

    public int getUpload_to_server() {
        return upload_to_server;
    }

    public void setUpload_to_server(int upload_to_server) {
        this.upload_to_server = upload_to_server;
    }

    public int getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(int is_deleted) {
        this.is_deleted = is_deleted;
    }

    public String getDt_favored() {
        return dt_favored;
    }

    public void setDt_favored(String dt_favored) {
        this.dt_favored = dt_favored;
    }

    public ArrayList<Flashcard> getFlashcards() {
        return flashcards;
    }

    public void setFlashcards(ArrayList<Flashcard> flashcards) {
        this.flashcards = flashcards;
    }

    // Validators
    public Boolean exists() {
        // loadById and loadByServerId leave the fields untouched when no row matches, so on a
        // fresh instance this stays false after a miss.
        return id > 0;
    }

    public Boolean isPublic() {
        return is_public > 0;
    }

    public Boolean isTrending() {
        return is_trending > 0;
    }

    public Boolean isFavored() {
        // Favored state is derived only from the timestamp being present; unfavorite() sets it
        // back to null.
        return dt_favored != null;
    }

    // CRUD Operations
    public long insert() {
        // id and dt_favored are not among the columns written, so the database assigns the row id
        // and this instance still holds 0 afterwards.
        open();

        ContentValues values = new ContentValues();
        values.put("server_id", server_id);
        values.put("name", name);
        values.put("subject", subject);
        values.put("description", description);
        values.put("dt_update", dt_update);
        values.put("user_id", user_id);
        values.put("is_public", is_public);
        values.put("is_trending", is_trending);
        values.put("upload_to_server", upload_to_server);
        values.put("is_deleted", is_deleted);

        // A constraint conflict skips the row and returns -1 instead of throwing. The returned row
        // id is not stored back into this.id.
        long id = database.insertWithOnConflict("flashcard_decks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        close();
        return id;
    }

    /**
     * With LIMIT 1 the loop runs at most once; an empty result leaves every field as it was.
     */
    public void loadById(int id) {
        open();

        final String query = "SELECT * from flashcard_decks WHERE id = ? LIMIT 1";
        final String[] whereArgs = new String[] { String.valueOf(id) };

        Cursor mCursor = database.rawQuery(query, whereArgs);
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                loadByCursor(mCursor);
                mCursor.moveToNext();
            }
        }
        if (mCursor != null) {
            mCursor.close();
        }

        close();
    }

    /**
     * Same flow as loadById, matched on the server's id instead of the local one.
     */
    public void loadByServerId(int serverId) {
        open();

        final String query = "SELECT * from flashcard_decks WHERE server_id = ? LIMIT 1";
        final String[] whereArgs = new String[] { String.valueOf(serverId) };

        Cursor mCursor = database.rawQuery(query, whereArgs);
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                loadByCursor(mCursor);
                mCursor.moveToNext();
            }
        }
        if (mCursor != null) {
            mCursor.close();
        }

        close();
    }

    /**
     * Reads the row the cursor currently points at, so the caller must position it first. Columns
     * are looked up by name, which suits the SELECT * queries here; an empty cursor changes
     * nothing.
     */
    public void loadByCursor(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            setValues(cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getInt(cursor.getColumnIndex("server_id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("subject")),
                    cursor.getString(cursor.getColumnIndex("description")),
                    cursor.getString(cursor.getColumnIndex("dt_update")),
                    cursor.getInt(cursor.getColumnIndex("user_id")),
                    cursor.getInt(cursor.getColumnIndex("is_public")),
                    cursor.getInt(cursor.getColumnIndex("is_trending")),
                    cursor.getInt(cursor.getColumnIndex("upload_to_server")),
                    cursor.getInt(cursor.getColumnIndex("is_deleted")),
                    cursor.getString(cursor.getColumnIndex("dt_favored"))
            );
        }
    }

    public int getCardsCount() {
        // Counts by this deck's local id; for a deck not yet stored that id is 0.
        Flashcard card = new Flashcard(dbHelperContext);
        return card.getCountByDeckId(this.getId());
    }

    public ArrayList<Flashcard> getCards() {
        Flashcard card = new Flashcard(dbHelperContext);
        return card.loadByDeckId(this.getId());
    }

    /**
     * Used by toJson(false), so a sync payload carries only the cards Flashcard reports as
     * unsynced.
     */
    public ArrayList<Flashcard> getUnsyncedCards() {
        Flashcard card = new Flashcard(dbHelperContext);
        return card.loadUnsyncedByDeckId(this.getId());
    }

    public ArrayList<FlashcardDeck> getDecksByUserId(int userId) {
        open();
        ArrayList<FlashcardDeck> decksArray = new ArrayList<>();

        // Soft-deleted decks are left out and the most recently updated come first.
        final String query = "SELECT * from flashcard_decks WHERE is_deleted=0 and user_id=? order by dt_update Desc";
        final String[] whereArgs = new String[] { String.valueOf(userId) };

        Cursor mCursor = database.rawQuery(query, whereArgs);
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                FlashcardDeck d = new FlashcardDeck(dbHelperContext);
                d.loadByCursor(mCursor);
                decksArray.add(d);
                mCursor.moveToNext();
            }
        }
        if (mCursor != null) {
            mCursor.close();
        }

        close();
        return decksArray;
    }

    /**
     * Unlike getDecksByUserId, this keeps soft-deleted and trending decks and applies no order. On
     * an empty result moveToFirst fails and isAfterLast is true, so the loop never runs and an
     * empty list is returned.
     */
    public List<FlashcardDeck> getAllDecksByUserId(int userId) {
        open();

        List<FlashcardDeck> decks = new ArrayList<>();

        final String selection = "user_id=?";
        final String[] selectionArgs = {String.valueOf(userId)};

        Cursor cursor = database.query("flashcard_decks", null, selection, selectionArgs, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FlashcardDeck deck = new FlashcardDeck(dbHelperContext);
            deck.loadByCursor(cursor);
            decks.add(deck);
            cursor.moveToNext();
        }

        cursor.close();

        close();
        return decks;
    }

    public ArrayList<FlashcardDeck> getTrendingDecks(int limit) {
        open();
        ArrayList<FlashcardDeck> decksArray = new ArrayList<>();

        // The row order is random on each call; limit is bound as a string, so a limit of 5
        // returns up to five random trending decks that are not deleted.
        final String query = "SELECT DISTINCT * from flashcard_decks WHERE is_trending=1 AND is_deleted=0 ORDER BY RANDOM() LIMIT ?";
        final String[] whereArgs = new String[] { String.valueOf(limit) };

        Cursor mCursor = database.rawQuery(query, whereArgs);

        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                FlashcardDeck d = new FlashcardDeck(dbHelperContext);
                d.loadByCursor(mCursor);
                decksArray.add(d);
                mCursor.moveToNext();
            }
        }
        if (mCursor != null) {
            mCursor.close();
        }

        close();
        return decksArray;
    }

    public ArrayList<FlashcardDeck> getFavoredDecks() {
        open();

        ArrayList<FlashcardDeck> decksArray = new ArrayList<>();

        // No user or is_deleted filter, so favored decks of every user, deleted ones included, are
        // returned.
        final String query = "SELECT * from flashcard_decks WHERE dt_favored IS NOT NULL";

        Cursor mCursor = database.rawQuery(query, null);

        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            while (!mCursor.isAfterLast()) {
                FlashcardDeck d = new FlashcardDeck(dbHelperContext);
                d.loadByCursor(mCursor);
                decksArray.add(d);
                mCursor.moveToNext();
            }
        }
        if (mCursor != null) {
            mCursor.close();
        }

        close();
        return decksArray;
    }

    /**
     * True only when the table holds no trending row at all; deleted trending rows also count as
     * present.
     */
    public Boolean isInitialLoad() {
        Boolean isInitial = true;
        open();
        String selectQuery = "SELECT * FROM flashcard_decks WHERE is_trending = 1 LIMIT 1";
        Cursor mCursor = database.rawQuery(selectQuery, null);
        if (mCursor != null &&  mCursor.getCount() > 0) {
            isInitial = false;
        }
        if (mCursor != null) {
            mCursor.close();
        }
        close();
        return isInitial;
    }

    public void favorite(SimpleDateFormat sdf) {
        // The stored text follows the caller's format, and update(true) queues the change for
        // upload.
        dt_favored = sdf.format(new Date());
        update(true);
    }

    public void unfavorite() {
        dt_favored = null;
        update(true);
    }

    /**
     * Writes the listed columns to the row with this local id; user_id and is_trending are not
     * written and keep their stored values.
     */
    public void update(Boolean synchronize) {
        open();
        // update(false) stores 0, which also clears a pending 1 or 2 left by an earlier change.
        upload_to_server = (synchronize) ? 1 : 0;
        ContentValues newValues = new ContentValues();
        newValues.put("server_id", server_id);
        newValues.put("name", name);
        newValues.put("subject", subject);
        newValues.put("description", description);
        newValues.put("dt_update", dt_update);
        newValues.put("is_public", is_public);
        newValues.put("is_deleted", is_deleted);
        newValues.put("dt_favored", dt_favored);
        newValues.put("upload_to_server", upload_to_server);

        String where = "id=?";
        String[] whereArgs = { Integer.toString(id) };

        database.update("flashcard_decks", newValues, where, whereArgs);
        close();
    }

    /**
     * Soft delete: the row stays and is queued for upload with is_deleted 1, so the server can
     * learn of it, while getDecksByUserId and getTrendingDecks stop returning it.
     */
    public void delete() {
        dt_update = Helper.getYmdHisFormat().format(new Date());
        is_deleted = 1;
        update(true);
    }

    public void removeAllDecksByUserId(int userId, boolean removeCards) {

        // Cards must be removed before the delete below, because the deck ids are read from the
        // very rows that delete removes.
        if (removeCards) {
            // This call opens and closes the database itself, which is why open() is called again
            // afterwards.
            List<FlashcardDeck> decks = getAllDecksByUserId(userId);
            Iterator<FlashcardDeck> decksIterator = decks.iterator();
            Flashcard card = new Flashcard(dbHelperContext);
            while (decksIterator.hasNext()) {
                FlashcardDeck next = decksIterator.next();
                // Skips cards of trending decks, matching the delete selection below that keeps
                // those decks.
                if (!next.isTrending()) {
                    card.deleteCardsByDeckId(next.getId());
                }
            }
        }

        open();
        // Trending decks of the user are kept, with their cards.
        final String selection = "user_id=? and is_trending!=1";
        final String[] selectionArgs = { Integer.toString(userId) };
        database.delete("flashcard_decks", selection, selectionArgs);
        close();
    }

    /**
     * Each deck carries only its unsynced cards (toJson(false)). An empty array means nothing is
     * waiting for this user. The decks sent are marked 2 until the server answers; a change made
     * meanwhile sets 1 again, so markAllDecksAsUploadedToServer leaves that deck queued.
     */
    public JSONArray getUnsyncedDecks(int userId) {

        open();

        JSONArray decksArr = new JSONArray();

        // Matching above 0 takes both 1 and 2, so decks sent in an earlier payload but never
        // confirmed are sent again.
        String query = " SELECT * from flashcard_decks WHERE upload_to_server > 0 AND user_id = ?";
        String[] whereArgs = new String[] { String.valueOf(userId) };

        Cursor deckCursor = database.rawQuery(query, whereArgs);

        if (deckCursor != null && deckCursor.getCount() > 0) {
            deckCursor.moveToFirst();
            while (!deckCursor.isAfterLast()) {
                FlashcardDeck deck = new FlashcardDeck(dbHelperContext);
                deck.loadByCursor(deckCursor);
                JSONObject deckObj = deck.toJson(false);
                decksArr.put(deckObj);
                deckCursor.moveToNext();
            }
        }
        if (deckCursor != null) {
            deckCursor.close();
        }
        // Runs after the rows are read and moves only 1 to 2 for this user. For example, a deck at
        // 1 is returned and becomes 2, and a deck already at 2 is returned again and stays 2.
        database.execSQL("UPDATE flashcard_decks SET upload_to_server = 2 WHERE upload_to_server = 1 AND user_id = ?", whereArgs);

        close();

        return decksArr;
    }

    /**
     * Marks the decks returned 2, as getUnsyncedDecks does.
     */
    public ArrayList<FlashcardDeck> getUnsyncedFavoredDecks() {

        open();

        ArrayList<FlashcardDeck> decksArr = new ArrayList<>();

        // Covers favored decks of every user, returned as objects rather than JSON.
        String query = " SELECT * from flashcard_decks WHERE dt_favored IS NOT NULL AND upload_to_server > 0";

        Cursor deckCursor = database.rawQuery(query, null);

        if (deckCursor != null && deckCursor.getCount() > 0) {
            deckCursor.moveToFirst();
            while (!deckCursor.isAfterLast()) {
                FlashcardDeck deck = new FlashcardDeck(dbHelperContext);
                deck.loadByCursor(deckCursor);
                decksArr.add(deck);
                deckCursor.moveToNext();
            }
        }
        if (deckCursor != null) {
            deckCursor.close();
        }
        // The filter repeats the favored condition of the select, so only decks in this result
        // change from 1 to 2.
        database.execSQL("UPDATE flashcard_decks SET upload_to_server = 2 WHERE upload_to_server = 1 AND dt_favored IS NOT NULL");

        close();

        return decksArr;
    }

    /**
     * Marks the decks returned 2, as getUnsyncedDecks does.
     */
    public ArrayList<FlashcardDeck> getUnsyncedUnfavoredDecks() {

        open();

        ArrayList<FlashcardDeck> decksArr = new ArrayList<>();

        // The counterpart of getUnsyncedFavoredDecks; between them, every deck with
        // upload_to_server above 0 falls in exactly one of the two lists.
        String query = " SELECT * from flashcard_decks WHERE dt_favored IS NULL AND upload_to_server > 0";

        Cursor deckCursor = database.rawQuery(query, null);

        if (deckCursor != null && deckCursor.getCount() > 0) {
            deckCursor.moveToFirst();
            while (!deckCursor.isAfterLast()) {
                FlashcardDeck deck = new FlashcardDeck(dbHelperContext);
                deck.loadByCursor(deckCursor);
                decksArr.add(deck);
                deckCursor.moveToNext();
            }
        }
        if (deckCursor != null) {
            deckCursor.close();
        }
        // Moves only the unfavored decks from 1 to 2, leaving favored ones for the other method.
        database.execSQL("UPDATE flashcard_decks SET upload_to_server = 2 WHERE upload_to_server = 1 AND dt_favored IS NULL");

        close();

        return decksArr;
    }

    public void markAllDecksAsUploadedToServer() {
        open();
        // Clears the upload flag of the decks that a payload carried (2), for every user. A deck
        // changed with update(true) after the payload was built carries 1 and stays queued.
        String query = "UPDATE flashcard_decks set upload_to_server = 0 WHERE upload_to_server = 2";
        database.execSQL(query);
        close();
    }

    // Parcel
    public static final Parcelable.Creator<FlashcardDeck> CREATOR = new Parcelable.Creator<FlashcardDeck>() {
        public FlashcardDeck createFromParcel(Parcel in) {
            return new FlashcardDeck(in);
        }

        public FlashcardDeck[] newArray(int size) {
            return new FlashcardDeck[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the Parcel constructor reads; flashcards and the database
        // helper are not written.
        dest.writeInt(id);
        dest.writeInt(server_id);
        dest.writeString(name);
        dest.writeString(subject);
        dest.writeString(description);
        dest.writeString(dt_update);
        dest.writeInt(user_id);
        dest.writeInt(is_public);
        dest.writeInt(is_trending);
        dest.writeInt(upload_to_server);
        dest.writeInt(is_deleted);
        dest.writeString(dt_favored);
    }

    @Override
    public String toString() {
        return
                "id=" + id + "," +
                "server_id=" + server_id + "," +
                "name=" + name + "," +
                "subject=" + subject + "," +
                "description=" + description + "," +
                "dt_update=" + dt_update + "," +
                "user_id=" + user_id + "," +
                "is_public=" + is_public + "," +
                "is_trending=" + is_trending + "," +
                "upload_to_server=" + upload_to_server + "," +
                "is_deleted=" + is_deleted + "," +
                "dt_favored=" + dt_favored;
    }

    /**
     * true sends all of the deck's cards, false only the unsynced ones. The deck is sent by its
     * server id, while each card also carries its local id under card_id. is_trending, dt_favored
     * and upload_to_server are not sent.
     */
    public JSONObject toJson(boolean ignoreLastSync) {
        JSONObject deckObj = new JSONObject();

        try {

            deckObj.put("online_deck_id", server_id);
            deckObj.put("user_id", getUser_id());
            deckObj.put("name", name);
            deckObj.put("subject", subject);
            deckObj.put("description", description);
            deckObj.put("dt_update", dt_update);
            deckObj.put("deleted", is_deleted);
            deckObj.put("public", is_public);

            JSONArray cardsArr = new JSONArray();

            ArrayList<Flashcard> cards = (ignoreLastSync) ? getCards() : getUnsyncedCards();

            for (Flashcard flashcard : cards) {
                JSONObject cardObj = new JSONObject();
                cardObj.put("online_card_id", flashcard.getServer_id());
                cardObj.put("front_content", flashcard.getFront());
                cardObj.put("back_content", flashcard.getBack());
                cardObj.put("dt_update", flashcard.getDt_update());
                cardObj.put("deleted", flashcard.getIs_deleted());
                cardObj.put("card_id", flashcard.getId());
                cardsArr.put(cardObj);
            }

            deckObj.put("cards", cardsArr);

        } catch (JSONException ignored) { }
        return deckObj;
    }
}

package bd.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import bd.mobile.helpers.Helper;

import java.util.ArrayList;
import java.util.Date;

public class Flashcard implements Parcelable {

	// fields
	private int id;
	private int server_id;
	private int deck_id;
	private String front;
	private String back;
	private String dt_update;
	private int upload_to_server;
	private int is_deleted;
	
	/**
	 * The context is kept so that cards created by the list loaders can build their own DbHelper.
	 */
	private Context dbHelperContext;
	private DbHelper dbHelper;
	private SQLiteDatabase database;
	
	/** Creates an empty Flashcard object, which can then be filled through the various loader methods 
	 * @param context The passed context to create SQLite Helpers for retrieving values from the database 
	 */
	public Flashcard(Context context) {
		dbHelper = new DbHelper(context);
		dbHelperContext = context;
		init();
	}
	
	/** Creates a Flashcard object, straight from a Parcel 
	 *  
	 * @param in The Parcel object to fill the fields of this Flashcard with
	 */
	private Flashcard(Parcel in) {
	    // Fields are read in the same order writeToParcel writes them; changing one side without
	    // the other shifts every later value. This constructor leaves dbHelper null, so database
	    // methods cannot be called on a card rebuilt from a Parcel.
	    id = in.readInt();
	    server_id = in.readInt();
	    deck_id = in.readInt();
	    front = in.readString();
	    back = in.readString();
	    dt_update = in.readString();
	    upload_to_server = in.readInt();
	    is_deleted = in.readInt();
	}
	
	/** Opens a writable database connection */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	/** Closes the database connection */
	public void close() {
		dbHelper.close();
	}
	
	/** Initializes a new Flashcard object with neutral values */
	private void init() {
		// Strings start as null; numeric fields start at 0, which also means not uploaded and not
		// deleted.
		setValues(0, 0, 0, null, null, null, 0, 0);
	}
	
	/** Sets the values of a particular flashcard object 
	 * 
	 * @param object_id The primary key of the object
	 */
	private void setValues(int object_id, 
			int server_id, 
			int deck_id,
			String front, 
			String back, 
			String dt_update, 
			int upload_to_server, 
			int is_deleted) {
		this.id = object_id;
		this.server_id = server_id;
		this.deck_id = deck_id;
		this.front = front;
		this.back = back;
		this.dt_update = dt_update;
		this.upload_to_server = upload_to_server;
		this.is_deleted = is_deleted;
	}
	
	public int getId() {return id;}
	public void setId(int id) {this.id = id;}
	
	public int getServer_id() {return server_id;}
	public void setServer_id(int server_id) {this.server_id = server_id;}
	
	public int getDeck_id() {return deck_id;}
	public void setDeck_id(int deck_id) {this.deck_id = deck_id;}
	
	public String getFront() {return front;}
	public void setFront(String front) {this.front = front;}
	
	public String getBack() {return back;}
	public void setBack(String back) {this.back = back;}
	
	public String getDt_update() {return dt_update;}
	public void setDt_update(String dt_update) {this.dt_update = dt_update;}
	
	public int getUpload_to_server() {return upload_to_server;}
	public void setUpload_to_server(int upload_to_server) {this.upload_to_server = upload_to_server;}
	
	public int getIs_deleted() {return is_deleted;}
	public void setIs_deleted(int is_deleted) {this.is_deleted = is_deleted;}
	
	/**
	 * A card counts as stored only once it has a positive id; init() and unloaded cards keep id 0.
	 */
	public Boolean exists() {
		return id > 0;
	}
	
	/** Inserts a flashcard object into the database 
	 *  
	 * @return The primary key of inserted record
	 */
	public long insert() {
		// Every database method opens and closes the connection itself, so no connection is held
		// between calls.
		open();
		
		// construct the ContentValues
		ContentValues values = new ContentValues();
		values.put("server_id", server_id);
		values.put("deck_id", deck_id);
		values.put("front", front);
		values.put("back", back);
		values.put("dt_update", dt_update);		
		// The id and is_deleted columns are not written. The new key is returned but not stored in
		// this object's id. With CONFLICT_IGNORE, a conflicting row yields -1 instead of an
		// exception.
		values.put("upload_to_server", upload_to_server);
		
		// perform the insertion
		long inserted_id = database.insertWithOnConflict("flashcards", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		
		close();
		return inserted_id;
	}
	
	/** Updates the flashcard's record in the local database 
	 * 
	 * @param markUploadToServer Whether the card should be flagged for upload to the server
	 * @return The number of updated rows
	 */
	public int update(Boolean markUploadToServer) {
		// The upload flag is always overwritten, so passing false clears a pending upload.
		open();
		
		// Marks the upload_to_server flag
		upload_to_server = markUploadToServer ? 1 : 0;
		
		// construct ContentValues object
	    ContentValues cv = new ContentValues();
		cv.put("server_id", server_id);
		cv.put("deck_id", deck_id);
		cv.put("front", front);
		cv.put("back", back);
		cv.put("dt_update", dt_update);
		cv.put("upload_to_server", upload_to_server);
		cv.put("is_deleted", is_deleted);

		// perform the updating operation
		int affected_rows = database.update("flashcards", cv, "id=" + id, null);
		
		// The row is matched on the local id only; for an unsaved card (id 0) this normally
		// changes nothing and returns 0.
		close();
		return affected_rows;
	}
	
	/** Marks the flashcard as deleted and flags it for upload to the server */
	public int delete() {
		// This is a soft delete: the row stays, with is_deleted set to 1, a fresh timestamp and
		// the upload flag, so it can be sent to the server.
		dt_update = Helper.getYmdHisFormat().format(new Date());
		is_deleted = 1;
		return update(true);
	}
	
    /** Loads a particular flashcard object (on database), referred to by the cursor object 
     *  
     * @param cursor The cursor that is used to hold the record
     */
	public void loadByCursor(Cursor cursor) {
		// This reads whichever row the cursor is currently on, so the caller must have moved it
		// onto a row first. An empty or null cursor leaves every field unchanged.
		if(cursor != null && cursor.getCount() > 0) {
			setValues(		cursor.getInt(cursor.getColumnIndex("id")),
							cursor.getInt(cursor.getColumnIndex("server_id")),
							cursor.getInt(cursor.getColumnIndex("deck_id")),
							cursor.getString(cursor.getColumnIndex("front")),
							cursor.getString(cursor.getColumnIndex("back")),
							cursor.getString(cursor.getColumnIndex("dt_update")),
							cursor.getInt(cursor.getColumnIndex("upload_to_server")),
							cursor.getInt(cursor.getColumnIndex("is_deleted")));
		}
	}
	
	/** Loads a particular flashcard object (on database), referred to by the primary key
	 * 
	 * @param id The id of the record to load 
	 */
	public void loadById(int id) {
		open();
		
		Cursor cursor = database.rawQuery("SELECT * from flashcards WHERE id = ? LIMIT 1", new String[] {String.valueOf(id)});
		
		if(cursor != null) {
        	// With LIMIT 1 the loop runs at most once. If no row matches, the object keeps its
        	// previous values.
        	if (cursor.getCount() > 0) {
	            // load the matching row into this object
	            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
	            	this.loadByCursor(cursor);
	            }
	        }
        }
		
        if(cursor != null) cursor.close();
        
		close();
	}
	
	/** 
	 * Gets all the non-deleted flashcard objects belonging to a given deck ID, in arraylist format 
	 * @param deck_id The deck ID to get cards by
	 * @return The ArrayList of cards that belong to the deck
	 */
	public ArrayList<Flashcard> loadByDeckId(int deck_id) {
		ArrayList<Flashcard> flashcards;

		open();
		
		flashcards = new ArrayList<Flashcard>();
		String query = "select * from flashcards where is_deleted = 0 and deck_id = ?";
        Cursor cursor = database.rawQuery(query, new String[] {""+deck_id});
        
        if(cursor != null) {
        	if (cursor.getCount() > 0) {
	            // loop through all rows and add to list
	            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
	                // Each loaded card gets its own DbHelper from the shared context, so it can
	                // open and close its database by itself.
	                Flashcard flashcard = new Flashcard(dbHelperContext);
	                flashcard.loadByCursor(cursor);
	                flashcards.add(flashcard);
	            }
	        }
        }
        
        if(cursor != null) cursor.close();
        
        
        
        close();
        
        return flashcards;
	}
	
	/** 
	 * Gets all the flashcard objects belonging to a given deck ID that have not been
	 * uploaded to the server, in arraylist format 
	 * @param deck_id The deck ID to get cards by
	 * @return The ArrayList of cards that belong to the deck and are flagged for upload
	 */
	public ArrayList<Flashcard> loadUnsyncedByDeckId(int deck_id) {
		ArrayList<Flashcard> flashcards;

		open();
		
		flashcards = new ArrayList<Flashcard>();
		// Deleted cards are not filtered out here, so soft deletes made by delete() are still
		// picked up for upload.
		String query = "select * from flashcards where upload_to_server = 1 and deck_id = ?";
        Cursor cursor = database.rawQuery(query, new String[] {""+deck_id});
        
        if(cursor != null) {
        	if (cursor.getCount() > 0) {
	            // loop through all rows and add to list
	            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
	                Flashcard flashcard = new Flashcard(dbHelperContext);
	                flashcard.loadByCursor(cursor);
	                flashcards.add(flashcard);
	            }
	        }
        }
        
        if(cursor != null) cursor.close();
        
        close();
        
        return flashcards;
	}
	
	
	/** 
	 * Gets the number of non-deleted flashcards belonging to a given deck ID 
	 * @param deck_id The deck ID to get cards count by
	 * @return The number of cards that belong to the deck
	 */
	public int getCountByDeckId(int deck_id) {
		int cards_count = 0;
		
		open();
		
		// count(*) always yields exactly one row, even for an empty deck, so the result is 0
		// instead of missing.
		String query = "select count(*) as cardCount from flashcards where is_deleted = 0 and deck_id = ?";
        Cursor cursor = database.rawQuery(query, new String[] {""+deck_id});
        
        if(cursor != null && cursor.getCount() > 0) {
        	cursor.moveToFirst();
    		cards_count = cursor.getInt(cursor.getColumnIndex("cardCount"));
        }
        
        if(cursor != null) cursor.close();
        
        close();
		
		return cards_count;
	}
	
	
	/** 
	 * Gets up to three random cards of the deck, other than this card, to serve as wrong choices 
	 * @param deck_id The deck ID to get cards by
	 * @return The arraylist of cards that are wrong choices
	 */
	public ArrayList<Flashcard> getWrongChoicesByDeckId(int deck_id) {
		ArrayList<Flashcard> flashcards;
		
		open();
		
		flashcards = new ArrayList<Flashcard>();
		// Deleted cards are excluded. Fewer than three come back when the deck has fewer
		// other cards. With id 0 every card in the deck qualifies.
		String query = "select * from flashcards where is_deleted = 0 and deck_id = ? and id != ? ORDER BY RANDOM() LIMIT 3";
        Cursor cursor = database.rawQuery(query, new String[] {""+deck_id, String.valueOf(this.getId())});
        
        if(cursor != null) {
        	if (cursor.getCount() > 0) {
	            // loop through all rows and add to list
	            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
	                Flashcard flashcard = new Flashcard(dbHelperContext);
	                flashcard.loadByCursor(cursor);
	                flashcards.add(flashcard);
	            }
	        }
        }
        
        if(cursor != null) cursor.close();
        
        close();
        
        return flashcards;
	}
	
	
	/** 
	 * Deletes all cards by deck ID from the database
	 * @param deck_id The ID to delete cards by
	 */
	public void deleteCardsByDeckId(int deck_id) {
		// Get the writable database
		open();

		// Define 'where' clause
		String whereClause = "deck_id=?";
		// Specify arguments in placeholder order
		String[] whereArgs = { "" + deck_id };
		// Issue SQL statement
		database.delete("flashcards", whereClause, whereArgs);
		
		// The rows are removed outright, unlike delete(), so nothing is flagged for upload.
		close();
	}
	
	@Override
    public int describeContents() {
        // The Parcel holds no file descriptors, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeInt(id);
        dest.writeInt(server_id);
        dest.writeInt(deck_id);
        dest.writeString(front);
        dest.writeString(back);
        dest.writeString(dt_update);
        dest.writeInt(upload_to_server);
        dest.writeInt(is_deleted);
    }
	public static final Parcelable.Creator<Flashcard> CREATOR
	    = new Parcelable.Creator<Flashcard>() {
	    @Override
	    public Flashcard createFromParcel(Parcel in) {
	        return new Flashcard(in);
	    }
	
	    @Override
	    public Flashcard[] newArray(int size) {
	        return new Flashcard[size];
	    }
	};
	
	@Override
	public String toString() {
		return "id=" + id
				+ ", server_id=" + server_id
				+ ", deck_id=" + deck_id
				+ ", front=" + front
				+ ", back=" + back
				+ ", dt_update=" + dt_update
				+ ", upload_to_server=" + upload_to_server
				+ ", is_deleted=" + is_deleted;
	}
}

/*
 * Opens the app's SQLite database, which ships prebuilt as an asset instead of being built in
 * onCreate. initDb copies that asset into place on first run. Later opens go through
 * SQLiteOpenHelper, whose onUpgrade handles versions below 6: it resets some user state in terms
 * and users and rebuilds the flashcard_decks and flashcards tables. Those tables are then filled
 * from two XML assets, decks before cards. Each file is pull-parsed into model objects and written
 * in one transaction per table.
 */
package bd.mobile.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DbHelper extends SQLiteOpenHelper{

    //The Android's default system path of your application database.
    private static final String DATABASE_PATH = "/data/data/bd.mobile/databases";

    /**
     * Asset folder prefix, so the prebuilt database is read from databases/businessdictionary and
     * the flashcard data from databases/popular_decks.xml and databases/popular_cards.xml.
     */
    private String path = "databases";

    private static final String DATABASE_NAME = "businessdictionary";


    /**
     * Deck schema for the rebuilt table; the bulk import leaves subject and description NULL,
     * is_deleted at 0 and dt_favored NULL, and SQLite assigns id.
     */
    private static final String DECK_TABLE_CREATE = "CREATE TABLE `flashcard_decks`("+
            "`id` INTEGER PRIMARY KEY, "+
            "`server_id` INTEGER DEFAULT 0, "+
            "`name` VARCHAR(255) NOT NULL, "+
            "`subject` VARCHAR(255) DEFAULT NULL, "+
            "`description` VARCHAR(255) DEFAULT NULL, "+
            "`dt_update` DATETIME DEFAULT NULL, "+
            "`user_id` INTEGER, "+
            "`is_public` INTEGER DEFAULT 0, "+
            "`is_trending` INTEGER DEFAULT 0, "+
            "`upload_to_server` INTEGER DEFAULT 0, "+
            "`is_deleted` INTEGER DEFAULT 0, "+
            "`dt_favored` DATETIME DEFAULT NULL"+
            ");";



    /**
     * Card schema; the import sets server_id, deck_id, front and back, and id is assigned by
     * SQLite as an INTEGER PRIMARY KEY.
     */
    private static final String CARD_TABLE_CREATE   = "CREATE TABLE `flashcards`("+
            "`id` INTEGER PRIMARY KEY, "+
            "`server_id` INTEGER DEFAULT 0, "+
            "`deck_id` INTEGER, "+
            "`front` TEXT NOT NULL, "+
            "`back` TEXT NOT NULL, "+
            "`dt_update` DATETIME DEFAULT NULL, "+
            "`upload_to_server` INTEGER DEFAULT 0, "+
            "`is_deleted` INTEGER DEFAULT 0"+
            ");";


    /**
     * Opening a file with a lower stored version runs onUpgrade, whose oldVersion < 6 branch is
     * tied to this value.
     */
    private static final int DATABASE_VERSION = 6;
    /**
     * Read by Article.close to decide whether to close the helper.
     */
    private Boolean asyncInstallationHappening = false;
    private Context dbContext;

    public DbHelper(Context myContext) {
        super(myContext,DATABASE_NAME,null,DATABASE_VERSION);
        this.dbContext = myContext;
    }

    public Boolean isAsyncInstallationHappening(){
        return asyncInstallationHappening;
    }

    /**
     * Must run before the first plain open, because a file the helper creates itself gets no
     * tables from the empty onCreate and would then pass exists. When the file exists it is opened
     * writable, which runs onUpgrade if its version is below 6. IOException comes from reading the
     * asset or writing the file.
     */
    public void initDb() throws IOException {

        // When no file exists, getReadableDatabase first creates an empty database at the app's
        // database path and close lets it go. copyDatabase then overwrites that file with the asset
        // copy, which the next open reads and upgrades.
        if(!exists()){
            //By calling this method and empty database will be created into the default system path
            //of your application so we are gonna be able to overwrite that database with our database.
            this.getReadableDatabase();
            this.close();
            copyDatabase(DATABASE_NAME);

        }else{
            this.getWritableDatabase();
        }
    }

    /**
     * True only if the file that copyDatabase writes opens read-only. The handle is closed right away.
     */
    private boolean exists() {
        SQLiteDatabase checkDB = null;
        try{
            String myPath = dbContext.getDatabasePath(DATABASE_NAME).getPath();
            // A missing or unreadable file throws SQLiteException, which leaves checkDB null and
            // makes exists false.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        }catch(SQLiteException e){
            // Database does not exist
        }

        if(checkDB != null){
            checkDB.close();
        }

        return checkDB != null ? true : false;

    }

    /**
     * Empty because the tables come from the copied asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Runs inside the transaction SQLiteOpenHelper opens for upgrades, so an exception
        // escaping here rolls back the whole migration and keeps the old version number.
        if(oldVersion < 6)
        {
            // Only when a row flagged as the app user exists are pending uploads and favorites in
            // terms cleared and that user deleted; otherwise terms and users stay as they are.
            Cursor cursor = db.rawQuery("SELECT * from users WHERE is_app_user = 1 LIMIT 1",null);
            if (cursor.moveToFirst()){

                db.execSQL("UPDATE terms set upload_to_server = 0 WHERE upload_to_server = 1");
                db.execSQL("UPDATE terms set dt_favorited = NULL");
                db.execSQL("DELETE from users WHERE is_app_user=1");


            }
            cursor.close();

            // Dropping before recreating discards any existing decks and cards before the XML data
            // is loaded.
            db.execSQL("DROP TABLE IF EXISTS flashcard_decks");
            db.execSQL("DROP TABLE IF EXISTS flashcards");
            db.execSQL(DECK_TABLE_CREATE);
            db.execSQL(CARD_TABLE_CREATE);

            patchFlashcards(db);


        }

    }

    /**
     * Decks load before cards, with one parser reused and reset by setInput for each stream. XML
     * and IO errors end the import without rethrowing, so if the cards file fails after the decks
     * were inserted, the decks stay and the upgrade still completes. A NumberFormatException from
     * a non-numeric field is not caught here and leaves onUpgrade.
     */
    private void patchFlashcards(SQLiteDatabase db){

        try {

            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();


            InputStream in_s = dbContext.getAssets().open(path + "/popular_decks.xml");
            // With namespace processing off, getName returns each tag name as written, prefix
            // included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in_s, null);

            parseXMLDecks(parser, db);
            in_s.close();

            InputStream in_s2 = dbContext.getAssets().open(path + "/popular_cards.xml");
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in_s2, null);

            parseXMLCards(parser, db);
            in_s2.close();

        } catch (XmlPullParserException e) {
        }catch (IOException e){

        }
    }

    /**
     * A deck tag starts a new FlashcardDeck, known child tags fill its fields (matched ignoring
     * case, others ignored), and the closing deck tag adds it to the list created at
     * START_DOCUMENT. For <deck><name>Sales</name><is_public>1</is_public></deck> one deck
     * results, with name Sales and is_public 1. nextText leaves the parser on the field's end tag,
     * and the following next call steps past it.
     */
    private void parseXMLDecks(XmlPullParser parser, SQLiteDatabase db) throws XmlPullParserException,IOException
    {
        List<FlashcardDeck> decks = null;
        int eventType = parser.getEventType();
        FlashcardDeck deck = null;

        while (eventType != XmlPullParser.END_DOCUMENT){
            String name = null;
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    decks = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equalsIgnoreCase("deck")){
                        deck = new FlashcardDeck(dbContext);
                    } else if (deck != null){
                        if (name.equalsIgnoreCase("server_id")){
                            deck.setServer_id(Integer.parseInt(parser.nextText()));
                        } else if (name.equalsIgnoreCase("name")){
                            deck.setName(parser.nextText());
                        } else if (name.equalsIgnoreCase("dt_update")){
                            deck.setDt_update(parser.nextText());
                        } else if (name.equalsIgnoreCase("user_id")){
                            deck.setUser_id(Integer.parseInt(parser.nextText()));
                        } else if (name.equalsIgnoreCase("is_public")){
                            deck.setIs_public(Integer.parseInt(parser.nextText()));
                        } else if (name.equalsIgnoreCase("is_trending")){
                            deck.setIs_trending(Integer.parseInt(parser.nextText()));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equalsIgnoreCase("deck") && deck != null){
                        decks.add(deck);
                    }
            }
            eventType = parser.next();
        }

        insertBulkDecks(decks, db);

    }

    /**
     * Same scheme as parseXMLDecks for card elements; deck_id is copied from the XML as given and
     * is not checked against the inserted decks.
     */
    private void parseXMLCards(XmlPullParser parser, SQLiteDatabase db) throws XmlPullParserException,IOException
    {
        List<Flashcard> cards = null;
        int eventType = parser.getEventType();
        Flashcard card = null;

        while (eventType != XmlPullParser.END_DOCUMENT){
            String name = null;
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    cards = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equalsIgnoreCase("card")){
                        card = new Flashcard(dbContext);
                    } else if (card != null){
                        if (name.equalsIgnoreCase("server_id")){
                            card.setServer_id(Integer.parseInt(parser.nextText()));
                        } else if (name.equalsIgnoreCase("deck_id")){
                            card.setDeck_id(Integer.parseInt(parser.nextText()));
                        } else if (name.equalsIgnoreCase("front")){
                            card.setFront(parser.nextText());
                        } else if (name.equalsIgnoreCase("back")){
                            card.setBack(parser.nextText());
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equalsIgnoreCase("card") && card != null){
                        cards.add(card);
                    }
            }
            eventType = parser.next();
        }

        insertBulkCards(cards, db);
    }

    /**
     * Compiles one statement and rebinds it for every deck inside a single transaction.
     * setTransactionSuccessful is reached only after the loop, so an exception on any row rolls
     * back the whole batch. bindString rejects null, so a deck with no name or dt_update throws
     * here.
     */
    public void insertBulkDecks(List<FlashcardDeck> decks, SQLiteDatabase db){
        String sql = "INSERT INTO flashcard_decks(server_id, name, dt_update, user_id, is_public, is_trending, upload_to_server) VALUES (?, ?, ?, ?, ?, ?, ?);";

        db.beginTransaction();
        try {
            SQLiteStatement statement = db.compileStatement(sql);
            for (FlashcardDeck deck : decks){

                statement.bindLong(1, deck.getServer_id());
                statement.bindString(2, deck.getName());
                statement.bindString(3, deck.getDt_update());
                statement.bindLong(4, deck.getUser_id());
                statement.bindLong(5, deck.getIs_public());
                statement.bindLong(6, deck.getIs_trending());
                statement.bindLong(7, deck.getUpload_to_server());

                statement.execute();
                // Sets every parameter back to NULL before the next row binds its values.
                statement.clearBindings();
            }
            statement.close();
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }

    }

    /**
     * Same batch pattern as insertBulkDecks; front and back must be non-null both for bindString
     * and for their NOT NULL columns.
     */
    public void insertBulkCards(List<Flashcard> cards, SQLiteDatabase db){
        String sql = "INSERT INTO flashcards(server_id, deck_id, front, back) VALUES (?, ?, ?, ?);";

        db.beginTransaction();
        try {
            SQLiteStatement statement = db.compileStatement(sql);
            for (Flashcard card : cards){

                statement.bindLong(1, card.getServer_id());
                statement.bindLong(2, card.getDeck_id());
                statement.bindString(3, card.getFront());
                statement.bindString(4, card.getBack());

                statement.execute();
                statement.clearBindings();
            }
            statement.close();
            db.setTransactionSuccessful();
        }finally {
            db.endTransaction();
        }

    }

    /**
     * The empty body means a file with a stored version above 6 keeps its schema, instead of the
     * default behavior of throwing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){

    }

    /**
     * Copies the asset at databases/<filename> over the database file in 1024-byte chunks until
     * read returns -1 at end of stream. The target is always the businessdictionary path, whatever
     * filename is passed.
     */
    private void copyDatabase(String filename) throws IOException{

        InputStream myInput = dbContext.getAssets().open(path + "/" + filename);

        // Path to the just created empty db
        String outFileName = dbContext.getDatabasePath(DATABASE_NAME).toString();

        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        // Transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int size;
        while ((size = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, size);
        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }


}

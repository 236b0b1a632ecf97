/*
 * Holds one row of the local users table in fields and moves it to and from SQLite through a
 * DbHelper. Each database method opens the writable database, runs its statement and closes the
 * helper again, so nothing stays open between calls. Load methods copy a matched row into the
 * fields through loadByCursor. Write methods read the fields, and deleteUser and logout reset them
 * through init. exists() separates an object holding a row id above zero from a fresh or reset
 * one.
 */
package bd.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import bd.mobile.helpers.Helper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class User {
    private DbHelper dbHelper;
    private Context dbHelperContext;
    /**
     * Set by open() and used only between that open() and the close() in the same method, so
     * open() must run before any use.
     */
    private SQLiteDatabase database;

    /**
     * Row primary key; it stays 0 until a row is loaded or setId is called, and exists() tests it.
     */
    private int id;
    private int user_id;
    private String email;
    private String name;
    private String image;
    /**
     * Stored as an int: isAppUser() treats any value above 0 as true, while logout and loadAppUser
     * match only the value 1.
     */
    private int is_app_user;

    public User(Context context) {
        dbHelper = new DbHelper(context);
        dbHelperContext = context;
        init();
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }


    // Getters/Setters
    public void setId(int id){
        this.id = id;
    }

    public void setUser_id(int user_id){
        this.user_id = user_id;
    }

    public void setEmail(String email){
        this.email = email;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setImage(String image){
        this.image = image;
    }

    public void setIs_app_user(int is_app_user){
        this.is_app_user = is_app_user;
    }

    public int getId(){
        return this.id;
    }

    public int getUser_id(){
        return this.user_id;
    }

    public String getEmail(){
        return this.email;
    }

    public String getName(){
        return this.name;
    }

    public String getImage(){
        return this.image;
    }

    public int getIs_app_user(){
        return this.is_app_user;
    }
    // End Getters/Setters

    // Initialization
    private void init(){
        // All-zero and all-null values mark an object that holds no row.
        setValues(0, 0, null, null, null, 0);
    }

    private void setValues(int id, int user_id, String email, String name, String image, int is_app_user){
        this.id = id;
        this.user_id = user_id;
        this.email = email;
        this.name = name;
        this.image = image;
        this.is_app_user = is_app_user;
    }

    public Boolean isAppUser(){
        return is_app_user > 0 ? true : false;
    }
    // End Initialization

    public Boolean exists() {
        return id > 0 ? true : false;
    }

    public void insertAppUser(){
        // A separate User does the lookup and delete, so the reset in deleteUser clears only that
        // helper object and this object keeps its fields for the insert below.
        User user = new User(dbHelperContext);
        user.loadByUserId(this.user_id);

        if(user.exists()) {
            user.deleteUser();
        }

        // Any row with this user_id has been deleted by now, so the table ends with this object's
        // values for that user.
        this.insert();
    }

    public void insert() {
        open();

        try {
            // A null or unparseable image makes new URL throw MalformedURLException, which leaves
            // image as it was.
            URL url = new URL(this.image);
            if( url != null && url.getPath().equals("/guest.png") ){
                Random rand = new Random();
                // nextInt(89) yields 0 to 88, so randNum is 10 to 98; for example, 37 gives the
                // thumbnail base URL followed by "37.jpg".
                int randNum = rand.nextInt(89) + 10;
                this.image = Helper.getThumbnailBaseUrl() + randNum + ".jpg";
            }
        } catch (MalformedURLException e) {
            // don't change image url and continue
        }

        // Text fields go through sqlEscapeString, which wraps them in quotes and doubles any
        // single quote; the two int fields are written inside quotes.
        database.execSQL(
            "INSERT OR IGNORE INTO users(user_id, email, name, image, is_app_user) values('" +
            this.user_id + "', " +
            DatabaseUtils.sqlEscapeString(this.email) + ", " +
            DatabaseUtils.sqlEscapeString(this.name) + ", " +
            DatabaseUtils.sqlEscapeString(this.image) + ", '" +
            this.is_app_user + "')"
        );
        close();
    }

    // BEGIN "SELECT" METHODS
    // Load state from a db cursor
    public void loadByCursor(Cursor cursor) {
        // Expects the cursor to be already on the row to read; a null or empty cursor leaves every
        // field unchanged.
        if(cursor != null && cursor.getCount() > 0){
            setValues(
                cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getInt(cursor.getColumnIndex("user_id")),
                cursor.getString(cursor.getColumnIndex("email")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("image")),
                cursor.getInt(cursor.getColumnIndex("is_app_user"))
            );
        }
    }

    /**
     * If no row matches, the fields keep what they held before, so on a fresh object exists()
     * stays false.
     */
    public void loadByUserId(int user_id){
        open();

        Cursor cursor = database.rawQuery(
            "SELECT * from users WHERE user_id = ? LIMIT 1",
            new String[] {String.valueOf(user_id)}
        );

        if (cursor != null) {
            // A new cursor sits before the first row, so it must be moved before loadByCursor
            // reads its columns.
            cursor.moveToFirst();
        }

        if(cursor != null && cursor.getCount()>0) {
            loadByCursor(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        close();
    }

    public void loadAppUser(){
        open();

        Cursor cursor = database.rawQuery(
            "SELECT * from users WHERE is_app_user = 1 LIMIT 1",
            null
        );

        if (cursor != null) {
            cursor.moveToFirst();
        }

        if(cursor != null && cursor.getCount()>0) {
            loadByCursor(cursor);
        }

        if (cursor != null) {
            cursor.close();
        }
        close();
    }

    public void logout() {
        open();

        // Removes every row flagged as the app user; init then clears this object.
        database.execSQL(
            "DELETE from users WHERE is_app_user=1"
        );

        close();

        init();
    }

    /**
     * Writes only email, name and is_app_user to the row whose id equals this.id; user_id and
     * image are left unchanged. Returns the number of rows updated, which is 0 when none match.
     */
    public int updateUser(){
        open();

        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("name", name);
        values.put("is_app_user", is_app_user);

        String where = "id = ?";
        String[] whereArgs = {
                String.valueOf(this.id)
        };
        int result = database.update("users", values, where, whereArgs);

        close();

        return result;
    }


    public void deleteUser(){
        open();

        // Deletes every row with this user_id, not only the row with this.id.
        database.execSQL(
                "DELETE from users WHERE user_id=?",
                new String[] { String.valueOf(this.user_id) }
        );

        close();

        init();
    }
}

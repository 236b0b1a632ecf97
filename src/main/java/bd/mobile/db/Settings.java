/*
 * Settings live in a single row of the settings table, read and written by id 1, next to a device
 * identifier that also persists in SharedPreferences. load() reads that row into the fields or,
 * when it is missing, inserts a row holding a device id. update() and updateHomeContent() each
 * write back their own columns, and every database method opens and closes the connection as
 * FlashcardDeck does. The home content timestamp is kept as UTC text and compared with the current
 * time to decide whether cached content is under a day old.
 */
package bd.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class Settings {

    /**
     * Used both as the SharedPreferences file name and as the key inside it.
     */
    private static final String PREF_UNIQUE_ID = "I_HAVE_A_UNIQUE_DEVICE_ID";
    private SQLiteDatabase database;
    private DbHelper dbHelper;
    private Context dbHelperContext;

    private String device_id;
    private String handshake_token;
    /**
     * Starts at 0 from init().
     */
    private Integer complete_installation;
    private String last_home_content;
    private String dt_updated;

    public Settings(Context context) {
        dbHelper = new DbHelper(context);
        dbHelperContext = context;
        init();
    }

    private void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        // Skips closing while DbHelper reports an asynchronous installation, as in FlashcardDeck.
        if(!dbHelper.isAsyncInstallationHappening()){
            dbHelper.close();
        }
    }

    private void init() {
        setValues(null, null, 0, null, null);
    }

    private void setValues(String device_id, String handshake_token, Integer complete_installation, String last_home_content, String dt_updated) {
        setDeviceId(device_id);
        setHandshakeToken(handshake_token);
        setCompleteInstallation(complete_installation);
        setLastHomeContent(last_home_content);
        setDtUpdated(dt_updated);
    }

    public void setDeviceId(String device_id) {
        this.device_id = device_id;
    }

    public void setHandshakeToken(String handshake_token) {
        this.handshake_token = handshake_token;
    }

    public void setCompleteInstallation(Integer complete_installation) {
        this.complete_installation = complete_installation;
    }

    public void setLastHomeContent(String last_home_content) { this.last_home_content = last_home_content; }

    public void setDtUpdated(String dt_updated) {
        this.dt_updated = dt_updated;
    }

    public String getDeviceId() {
        return this.device_id;
    }

    public String getHandshakeToken() {
        return this.handshake_token;
    }

    public Integer getCompleteInstallation() {
        return this.complete_installation;
    }

    public String getLastHomeContent() {
        return this.last_home_content;
    }

    public String getDtUpdated() {
        return this.dt_updated;
    }

    /**
     * Only row id 1 is read, so the loop runs at most once.
     */
    public void load() {
        open();

        Cursor mCursor = database.rawQuery("SELECT * from settings WHERE id=1", null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        if (mCursor != null && mCursor.getCount() > 0) {
            while (!mCursor.isAfterLast()) {
                device_id = mCursor.getString(mCursor.getColumnIndex("device_id"));
                handshake_token = mCursor.getString(mCursor.getColumnIndex("handshake_token"));
                complete_installation = mCursor.getInt(mCursor.getColumnIndex("complete_installation"));
                last_home_content = mCursor.getString(mCursor.getColumnIndex("last_home_content"));
                dt_updated = mCursor.getString(mCursor.getColumnIndex("dt_updated"));
                mCursor.moveToNext();
            }
        }
        else {

            // Takes the device id from the field, then from SharedPreferences, then a new UUID, so
            // a reinstalled row can reuse the stored id.
            String uuid = getUniqueDeviceId();
            // sqlEscapeString quotes the value, since it is placed straight into the SQL text.
            // Only device_id is written; the other columns are left to the table.
            database.execSQL("INSERT INTO settings(device_id) values("+ DatabaseUtils.sqlEscapeString(uuid)+")");
            device_id = uuid;

        }
        if (mCursor != null) {
            mCursor.close();
        }

        close();
    }

    public void setProperDtUpdated() {
        // Same pattern and time zone that homeContentWasSavedWithinPastDay parses, so the two stay
        // comparable.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        setDtUpdated(sdf.format(new Date()));
    }

    /**
     * Writes only the token and the installation flag to row 1; if that row does not exist,
     * nothing changes.
     */
    public void update() {
        open();

        ContentValues newValues = new ContentValues();
        newValues.put("handshake_token", handshake_token);
        newValues.put("complete_installation", complete_installation);

        String where = "id=?";
        String[] whereArgs = { Integer.toString(1) };
        database.update("settings", newValues, where, whereArgs);
        close();
    }

    public void updateHomeContent() {
        open();
        // The timestamp is set before the values are built so the stored dt_updated matches the
        // field.
        setProperDtUpdated();

        ContentValues newValues = new ContentValues();
        newValues.put("last_home_content", last_home_content);
        newValues.put("dt_updated", dt_updated);

        String where = "id=?";
        String[] whereArgs = { Integer.toString(1) };
        database.update("settings", newValues, where, whereArgs);
        close();
    }

    public Boolean homeContentWasSavedWithinPastDay() {
        // 24 × 60 × 60 × 1000 ms; a gap of 86,399,000 ms returns true and a gap of exactly
        // 86,400,000 returns false.
        final int milliSecondsInDay = 86400000;
        String dt_updated;
        String currentDate;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        dt_updated = this.dt_updated;
        // Formatting and then parsing the current time cuts it to whole seconds, like the stored
        // value. A null or unparseable dt_updated returns false, and a stored time later than now
        // gives a negative difference and returns true.
        currentDate = sdf.format(new Date());

        if(dt_updated != null && currentDate != null){
            try {
                Date date1 = sdf.parse(dt_updated);
                Date date2 = sdf.parse(currentDate);
                long difference = date2.getTime()  -  date1.getTime();
                if(difference < milliSecondsInDay) {
                    return true;
                }
            } catch (ParseException ex) {  }
        }
        return false;
    }

    public String getUniqueDeviceId() {

        // Once set, the same id is returned for the life of this instance. A new UUID is saved
        // with apply(), which writes in the background.
        if(device_id == null){
            SharedPreferences sharedPrefs = dbHelperContext.getSharedPreferences(
                    PREF_UNIQUE_ID, 0);
            device_id = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (device_id == null) {
                device_id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, device_id);
                editor.apply();
            }
        }

        return device_id;
    }
}

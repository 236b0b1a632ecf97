/*
 * Maps one row of the articles table to a mutable object and runs the SQLite reads and writes for
 * it. Each constructor builds its own DbHelper. Each query or insert method opens the writable
 * database at the start and closes it at the end, so callers need not call open or close around
 * them. Single-row loads fill this object's own fields through loadByCursor and setValues. List
 * queries instead build a fresh Article per row on the same Context and return them in an
 * ArrayList, while insert writes the current field values back.
 */
package bd.mobile.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Article {

    //Declaring the context
    private DbHelper dbHelper;
    /**
     * Kept so the Articles built by the list queries get a helper on the same Context.
     */
    private Context dbHelperContext;

    /**
     * Set by open and null before the first open, so any method that touches it must call open
     * first.
     */
    private SQLiteDatabase database;

    private int id;
    private String title;
    private String author;
    private String image;
    private int is_slideshow;
    private String content_preview;
    private String url;

    /**
     * Fields start at 0 and null through init; no database is opened here.
     */
    public Article(Context cxt) {

        dbHelper = new DbHelper(cxt);
        dbHelperContext = cxt;
        init();

    }

    /**
     * getWritableDatabase goes through DbHelper, so the first open may create or upgrade the
     * database file; it throws if the file cannot be opened.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closing the helper closes the database handle that open returned; it is skipped while the
     * helper reports an asynchronous install.
     */
    public void close() {
        if(!dbHelper.isAsyncInstallationHappening()){
            dbHelper.close();
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() { return author; }

    public String getImage() { return image; }

    public int getIsSlideshow() { return is_slideshow; }

    public String getContentPreview() { return content_preview; }

    public String getUrl() { return url; }

    public void setId(int pId) {
        id = pId;
    }

    public void setTitle(String pTitle) {
        title = pTitle;
    }

    public void setAuthor(String pAuthor) { author = pAuthor; }

    public void setImage(String pImage) { image = pImage; }

    public void setIsSlideshow(int pIs_slideshow) { is_slideshow = pIs_slideshow; }

    public void setContentPreview(String pContent_preview) { content_preview = pContent_preview; }

    public void setUrl(String pUrl) { url = pUrl; }

    //Initialize default values to the properties
    private void init(){
        setValues(0,null,null,null,null,null,0);
    }

    /**
     * The one place that assigns all seven fields, used by init and loadByCursor, so a load
     * overwrites every field; for example, image becomes null when the column is NULL.
     */
    private void setValues(int pId, String pTitle, String pAuthor, String pImage, String pContentPreview, String pUrl, int pIsSlideshow){
        setId(pId);
        setTitle(pTitle);
        setAuthor(pAuthor);
        setImage(pImage);
        setContentPreview(pContentPreview);
        setUrl(pUrl);
        setIsSlideshow(pIsSlideshow);
    }

    /**
     * Builds one of two INSERT OR IGNORE statements from the current fields. sqlEscapeString wraps
     * each text in single quotes and doubles inner quotes, so a title It's becomes 'It''s'; id and
     * is_slideshow are written as quoted numbers. A row that would break a uniqueness constraint,
     * such as an existing id if id is a key, is skipped without error, so insert does not update
     * an existing article.
     */
    public void insert() {
        open();

        // id	title	author	image	content_preview	url	is_slideshow

        String query = "INSERT OR IGNORE INTO articles(id, title, author, content_preview, url, is_slideshow) values" +
                "('"+this.getId()+"', "+
                DatabaseUtils.sqlEscapeString(this.getTitle())+", "+
                DatabaseUtils.sqlEscapeString(this.getAuthor())+", "+
                DatabaseUtils.sqlEscapeString(this.getContentPreview())+", "+
                DatabaseUtils.sqlEscapeString(this.getUrl())+", "+
                "'"+this.getIsSlideshow()+"'"+
                ")";

        // With no usable image the image column is left out of the statement, so an image holding
        // the text null after a load is not written back as that string.
        if(hasImage()){
            query = "INSERT OR IGNORE INTO articles(id, title, author, image, content_preview, url, is_slideshow) values" +
                    "('"+this.getId()+"', "+
                    DatabaseUtils.sqlEscapeString(this.getTitle())+", "+
                    DatabaseUtils.sqlEscapeString(this.getAuthor())+", "+
                    DatabaseUtils.sqlEscapeString(this.getImage())+", "+
                    DatabaseUtils.sqlEscapeString(this.getContentPreview())+", "+
                    DatabaseUtils.sqlEscapeString(this.getUrl())+", "+
                    "'"+this.getIsSlideshow()+"'"+
                    ")";
        }

       
        database.execSQL(query);

        // Reached only if execSQL succeeds; a failing statement throws before the database is
        // closed.
        close();
    }

    /**
     * Reads the row the cursor currently points at, looking each column up by name; the caller
     * positions the cursor and keeps it open.
     */
    public void loadByCursor(Cursor cursor) {

        int pId = cursor.getInt(cursor.getColumnIndex("id"));
        String pTitle = cursor.getString(cursor.getColumnIndex("title"));
        String pAuthor = cursor.getString(cursor.getColumnIndex("author"));
        String pImage = cursor.getString(cursor.getColumnIndex("image"));
        String pContentPreview = cursor.getString(cursor.getColumnIndex("content_preview"));
        String pUrl = cursor.getString(cursor.getColumnIndex("url"));
        int pIsSlideshow = cursor.getInt(cursor.getColumnIndex("is_slideshow"));

        setValues(pId, pTitle, pAuthor, pImage, pContentPreview, pUrl, pIsSlideshow);

    }

    /**
     * Both a Java null and the literal string null count as no image, so image = "null" gives
     * false while an empty string gives true.
     */
    public Boolean hasImage(){

        if(this.getImage() == null || this.getImage().equals("null")){
            return false;
        }

        return true;
    }

    // Load an article
    public void loadById(int pId){

        // The id is bound as a parameter. If no row matches, the fields keep their previous
        // values; if several match, the loop leaves the last row's values in this object.
        this.open();
        Cursor cursor = database.rawQuery("SELECT * from articles WHERE id = ?", new String [] { String.valueOf(pId) });
        if (cursor != null) {
            cursor.moveToFirst();
        }
        if (cursor != null && cursor.getCount() > 0) {
            while (!cursor.isAfterLast()) {
                loadByCursor(cursor);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        this.close();

    }

    /**
     * Returns up to five articles in random order, each a new Article with its own DbHelper; an
     * empty table gives an empty list.
     */
    public ArrayList<Article> getRandomArticles(){

        this.open();

        ArrayList<Article> aPost = new ArrayList<Article>();
        Cursor cursor = database.rawQuery("SELECT * from articles ORDER BY RANDOM() LIMIT 5",null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        if (cursor != null && cursor.getCount() > 0) {

            while (!cursor.isAfterLast()) {

                Article pArticle = new Article(dbHelperContext);
                pArticle.loadByCursor(cursor);
                aPost.add(pArticle);
                cursor.moveToNext();

            }

        }

        if (cursor != null) {
            cursor.close();
        }

        this.close();

        return aPost;

    }

    /**
     * Returns up to pLimit random articles linked to the category through article_categories; for
     * pLimit 3 the query ends in LIMIT 3, and SQLite treats a negative limit as no limit.
     * pCategory must be non-null because its id is read before the query runs.
     */
    public ArrayList<Article> getArticlesByCategory(Category pCategory, int pLimit){

            this.open();

            ArrayList<Article> articles = new ArrayList<Article>();

            Cursor cursor = database.rawQuery("SELECT articles.* from articles " +
                    "INNER JOIN article_categories ON articles.id = article_categories.article_id " +
                    "INNER JOIN categories ON categories.id = article_categories.category_id " +
                    "WHERE categories.id=? ORDER BY RANDOM() LIMIT "+pLimit, new String [] { String.valueOf(pCategory.getId()) });

            if (cursor != null) {
                cursor.moveToFirst();
            }

            if (cursor != null && cursor.getCount() > 0) {

                while (!cursor.isAfterLast()) {

                    Article article = new Article(dbHelperContext);
                    article.loadByCursor(cursor);
                    articles.add(article);
                    cursor.moveToNext();

                }

            }

            if (cursor != null) {
                cursor.close();
            }

            this.close();

            return articles;

        }

}

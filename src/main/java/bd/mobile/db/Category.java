/*
 * Maps a categories row to fields and runs its queries through a DbHelper, opening the database
 * before each query and closing the helper after it. The single-row loaders fill this object in
 * place. The list loaders build a new Category for each row, sharing the saved context. Linking an
 * article writes this object's id into article_categories. The Parcelable methods write and read
 * the four fields in the same order.
 */
package bd.mobile.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One row of the categories table, plus the database calls that load it and link articles to it.
 * A category rebuilt from a Parcel carries its fields only and no database helper.
 */
public class Category implements Parcelable {

    /**
     * Null in a category built from a Parcel, so database calls need one built with a Context.
     */
    private DbHelper dbHelper;
    private Context dbHelperContext;
    private SQLiteDatabase database;

    /**
     * Zero until a row is loaded; exists() treats zero as "no row".
     */
    private int id;
    private String name;
    private String slug;
    private String image;

    public Category(Context context) {
        dbHelper = new DbHelper(context);
        dbHelperContext = context;
        setValues(0, null, null, null);
    }

    private Category(Parcel in) {
        setValues(in.readInt(), in.readString(), in.readString(), in.readString());
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    private void setValues(int id, String name, String slug, String image) {
        this.id = id;
        this.name = name;
        this.slug = slug;
        this.image = image;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getSlug() { return slug; }
    public String getImage() { return image; }

    public String getAssetImage() {
        return "assets://images/" + image;
    }

    public Boolean exists() {
        // A new Category(context), or one whose lookup matched nothing, keeps id 0 and reports
        // false.
        return id > 0;
    }

    public void loadByCursor(Cursor cursor) {
        // The cursor must include the columns id, name, slug and image, which every SELECT here
        // provides with * or categories.*.
        setValues(cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("slug")),
                cursor.getString(cursor.getColumnIndex("image")));
    }

    /**
     * Leaves the fields unchanged when no row matches.
     */
    private void loadOne(String query, String value) {
        open();
        // The value is bound as a parameter rather than joined into the SQL text.
        Cursor cursor = database.rawQuery(query, new String[] { value });
        if (cursor.moveToFirst()) {
            loadByCursor(cursor);
        }
        cursor.close();
        close();
    }

    public void loadById(int id) {
        loadOne("SELECT * from categories WHERE id = ? LIMIT 1", String.valueOf(id));
    }

    public void loadBySlug(String slug) {
        loadOne("SELECT * from categories WHERE slug = ? LIMIT 1", slug);
    }

    public void loadCategoryByArticleId(int articleId) {
        // An article may be in several categories; LIMIT 1 loads just one of them.
        loadOne("SELECT categories.* from categories"
                + " INNER JOIN article_categories ON categories.id = article_categories.category_id"
                + " WHERE article_categories.article_id = ? LIMIT 1", String.valueOf(articleId));
    }

    public void markArticleInCategory(int articleId) {
        open();
        // Uses this object's id, so the category must be loaded first. OR IGNORE makes SQLite skip
        // the insert when it would break a table constraint instead of raising an error.
        database.execSQL("INSERT OR IGNORE INTO article_categories(article_id, category_id) values(?, ?)",
                new Object[] { articleId, id });
        close();
    }

    private ArrayList<Category> loadList(String query, String[] args) {
        open();
        ArrayList<Category> categories = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, args);
        // An empty result leaves the cursor both before the first row and after the last, so the
        // loop never runs and an empty list is returned.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // Each row gets its own Category, and so its own DbHelper, built from the saved
            // context.
            Category category = new Category(dbHelperContext);
            category.loadByCursor(cursor);
            categories.add(category);
        }
        cursor.close();
        close();
        return categories;
    }

    /**
     * Categories that hold at least one term, in random order.
     */
    public ArrayList<Category> getCategoriesWithTermsByLimit(int limit) {
        // DISTINCT keeps a category that has many terms from appearing once per term.
        return loadList("SELECT DISTINCT categories.* from categories"
                + " INNER JOIN term_categories ON categories.id = term_categories.category_id"
                + " ORDER BY RANDOM() LIMIT ?", new String[] { String.valueOf(limit) });
    }

    public ArrayList<Category> getAllCategories() {
        // No placeholders, so null is passed for the arguments.
        return loadList("SELECT * from categories ORDER BY name", null);
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order id, name, slug, image must match the reads in the Parcel constructor.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(slug);
        dest.writeString(image);
    }
}

/*
 * Term is a record object and a data-access helper for a local SQLite dictionary of terms and
 * their definitions, related terms and examples. Each instance holds one term row in its fields
 * and opens and closes its own DbHelper connection around every database call. Load methods fill
 * the fields from a cursor. Query methods build new Term objects that share this object's Context.
 * Definitions, related terms and examples are read lazily and cached per instance. Timestamp
 * columns are UTC "yyyy-MM-dd HH:mm:ss" strings, which decide when to fetch related terms and
 * examples again and which changes still need uploading.
 */
package bd.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.BreakIterator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Term{

	/**
	 * Set only between open() and close(); every method that touches it opens first and closes
	 * before returning.
	 */
	private SQLiteDatabase database;
	private DbHelper dbHelper;
	/**
	 * Kept so that Term objects built by the query methods use the same Context for their own
	 * DbHelper.
	 */
	private Context dbHelperContext;
	
	
	/**
	 * Row key; 0 means no row is loaded, and exists() relies on that.
	 */
	private int id;
	private String value;
	private String path;
	
	/**
	 * Timestamp strings in UTC "yyyy-MM-dd HH:mm:ss" form, so comparing them as strings in SQL
	 * matches time order.
	 */
	private String dt_tod;
	private String dt_favorited;
	private String dt_visited;
	private String dt_related_terms;
	private String dt_examples;
	
	
	/**
	 * Only ever set through its setter; loadByCursor does not fill it and update() does not write
	 * it.
	 */
	private String tod_definition = null;	
	
	/**
	 * Lazy caches, filled on first access. setValues and the load methods never clear them, so
	 * they keep the data of the id that was current when first fetched.
	 */
	private ArrayList<String> definitions = null;
	private ArrayList<Term> relatedTerms = null;
	private ArrayList<Example> examples = null;
	
	
	/**
	 * Starts empty with id 0 so exists() is false until a load succeeds.
	 */
	public Term(Context context){
		
		this.dbHelper = new DbHelper(context);
		this.dbHelperContext = context;
		this.init();
		
	}
	
	
	/**
	 * Opens a writable handle; each data method calls this first and close() last.
	 */
	public void open() throws SQLException {
		this.database = this.dbHelper.getWritableDatabase();
	}

	public void close() {
		this.dbHelper.close();
	}
	
	
	public int getId(){
		return this.id;
	}
	
	public String getValue(){
		return this.value;
	}
	
	public String getPath(){
		return this.path;
	}
	
	public String getDtTod(){
		return this.dt_tod;
	}
	
	public String getDtFavorited(){
		return this.dt_favorited;
	}
	
	public String getDtVisited(){
		return this.dt_visited;
	}
	
	public String getTodDefinition(){
		return this.tod_definition;
	}
	
	public String getDtRelatedTerms(){
		return this.dt_related_terms;
	}
	
	public String getDtExamples(){
		return this.dt_examples;
	}
	
	
	
	public void setId(int id){
		this.id = id;
	}
	
	public void setValue(String value){
		this.value = value;
	}
	
	public void setPath(String path){
		this.path = path;
	}
	
	public void setDtTod(String dt_tod){
		this.dt_tod = dt_tod;
	}
	
	public void setDtFavorited(String dt_favorited){
		this.dt_favorited = dt_favorited;
	}
	
	public void setDtVisited(String dt_visited){
		this.dt_visited = dt_visited;
	}
	
	public void setTodDefinition(String tod_definition){
		this.tod_definition = tod_definition;
	}
	
	public void setDtRelatedTerms(String dt_related_terms){
		this.dt_related_terms = dt_related_terms;
	}
	
	public void setDtExamples(String dt_examples){
		this.dt_examples = dt_examples;
	}
	
	
	
	public void setValues(int id, String value, String path, String dt_tod, String dt_favorited, String dt_visited, String dt_related_terms, String dt_examples){
		
		this.id = id;
		this.value = value;
		this.path = path;
		this.dt_tod = dt_tod;
		this.dt_favorited = dt_favorited;
		this.dt_visited = dt_visited;
		this.dt_related_terms = dt_related_terms;
		this.dt_examples = dt_examples;
		
	}
	
	
	/**
	 * Resets all eight columns, giving id 0 and null strings.
	 */
	private void init(){
		
		this.setValues(0, null, null, null, null, null, null, null);
		
	}
	
	
	/**
	 * True only for a positive id, so a failed loadById (fields left at their init values) reads
	 * as missing.
	 */
	public Boolean exists(){
		return (this.getId() > 0) ? true : false;
	}
	
	
	/**
	 * The regex is greedy, so "go (a) and (b)" becomes "go " because everything from the first "("
	 * to the last ")" is removed.
	 */
	public String getTermToSpeak(){
		
		// drop parenthesised parts so they are not spoken
		return this.getValue().replaceAll ("\\(.*\\)", "");
		
	}
	
	
	/**
	 * True when dt_related_terms is null, cannot be parsed, or is at least 14 days old. For
	 * example, a stamp from 3 days ago gives about 259200000 ms, which is below 1209600000, so the
	 * result is false.
	 */
	public Boolean shouldDownloadRelatedTerms(){
		
		long milliSecondsInFortnight = 1209600000L; //1000 * 60 * 60 * 24 * 14;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		String lastUpdated = this.dt_related_terms;
		// Formatting now and parsing it back trims milliseconds, so both dates have the same
		// seconds precision as the stored string.
		String currentDate = dateFormat.format(new Date());
		
		if(lastUpdated != null && currentDate != null){

			try {
				
				Date dateOne = dateFormat.parse(lastUpdated);
				Date dateTwo = dateFormat.parse(currentDate);
				long millis = dateTwo.getTime() - dateOne.getTime();
				
				if(millis < milliSecondsInFortnight){
					return false;
				}
				
			} catch (ParseException e) {
			}
			
		}
		
		return true;
		
		
	}
	
	
	/**
	 * Same 14-day rule as shouldDownloadRelatedTerms, applied to dt_examples.
	 */
	public Boolean shouldDownloadExamples(){
		
		long milliSecondsInFortnight = 1209600000L; //1000 * 60 * 60 * 24 * 14;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		String lastUpdated = this.dt_examples;
		String currentDate = dateFormat.format(new Date());
		
		if(lastUpdated != null && currentDate != null){

			try {
				
				Date dateOne = dateFormat.parse(lastUpdated);
				Date dateTwo = dateFormat.parse(currentDate);
				long millis = dateTwo.getTime() - dateOne.getTime();
				
				if(millis < milliSecondsInFortnight){
					return false;
				}
				
			} catch (ParseException e) {
			}
			
		}
		
		return true;
		
		
	}
	
	
	
	/**
	 * Reads the row the cursor is on, so the caller must have moved it to a row already. An empty
	 * or null cursor leaves the fields untouched.
	 */
	public void loadByCursor(Cursor cursor){
		
		if(cursor != null && cursor.getCount() > 0){
			this.setValues(cursor.getInt(cursor.getColumnIndex("id")),
							cursor.getString(cursor.getColumnIndex("value")),
							cursor.getString(cursor.getColumnIndex("path")),
							cursor.getString(cursor.getColumnIndex("dt_tod")),
							cursor.getString(cursor.getColumnIndex("dt_favorited")),
							cursor.getString(cursor.getColumnIndex("dt_visited")),
							cursor.getString(cursor.getColumnIndex("dt_related_terms")),
							cursor.getString(cursor.getColumnIndex("dt_examples")));
		}
		
	}
	
	
	
	
	
	/**
	 * INSERT OR IGNORE leaves any existing row with this id unchanged. Only id, value and path are
	 * written; the timestamps keep their column defaults.
	 */
	public void insert(){
		
		this.open();
		
		// sqlEscapeString wraps the text in single quotes and doubles any quotes inside it. A null
		// path goes through String.valueOf first, so it is stored as the text "null".
		this.database.execSQL("INSERT OR IGNORE INTO terms(id, value, path) values('" + this.id
				+ "', " + DatabaseUtils.sqlEscapeString(this.value) + ", "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(this.path)) + ")");
		
		this.close();
		
	}
	
	/**
	 * If no row matches, getCount is 0 and the fields keep their previous values; on a fresh Term
	 * that means id 0.
	 */
	public void loadById(int id){
		
		this.open();
		
		String selectQuery = "SELECT * from terms WHERE id = ?";
		Cursor cursor = this.database.rawQuery(selectQuery, new String[] { String.valueOf(id) });
		
		// moveToFirst must run before loadByCursor, because that method reads the current row.
		if (cursor != null){
			cursor.moveToFirst();
		}
		
		this.loadByCursor(cursor);
		
		if (cursor != null) {
			cursor.close();
		}
		
		this.close();
		
	}
	
	/**
	 * The inner join only keeps terms that have at least one definition. It yields one row per
	 * definition, so a term with three definitions is three times as likely to be picked as a term
	 * with one.
	 */
	public void loadRandomTerm(){
		
		this.open();
		
		String selectQuery = "SELECT terms.* from terms"
				+ " INNER JOIN definitions"
				+ " ON terms.id = definitions.term_id"
				+ " ORDER BY RANDOM() LIMIT 1";
		Cursor cursor = this.database.rawQuery(selectQuery, null);
		
		if (cursor != null){
			cursor.moveToFirst();
		}
		
		this.loadByCursor(cursor);
		
		if (cursor != null) {
			cursor.close();
		}
		
		this.close();
		
	}
	
	
	/**
	 * Links the definition to this.id, so the term's id must be set first. A duplicate
	 * definitionId is silently ignored.
	 */
	public void insertDefinition(int definitionId, String definition){
		
		this.open();
		
		this.database.execSQL("INSERT OR IGNORE INTO definitions"
				+ "(id, value, term_id)  values('" 
				+ definitionId + "', " 
				+ DatabaseUtils.sqlEscapeString(definition) + ", '" 
				+ this.id
				+ "')");
		
		this.close();
		
	}
	
	/**
	 * The first call queries by the current id and caches the list; later calls return the same
	 * list even after new inserts. The result is empty, never null, when there are no rows.
	 */
	public ArrayList<String> getDefinitions(){
		
		this.open();
		
		if(this.definitions == null){
			
			ArrayList<String> allDefinitions = new ArrayList<String>();
			
			Cursor cursor = this.database.rawQuery(" SELECT * from definitions"
						+ " where term_id = ?", new String[] { String.valueOf(this.getId()) });
			
			if(cursor != null && cursor.getCount() > 0){

				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

					String definition = cursor.getString(cursor.getColumnIndex("value")); 
					allDefinitions.add(definition);

				}
				
			}
			
			if (cursor != null) {
				cursor.close();
			}
			
			this.definitions = allDefinitions;
			
		}
		
		this.close();
		
		return this.definitions;
		
	}
	
	
	/**
	 * Each definition is followed by a blank line, for example "a" and "b" give "a\n\nb\n\n"; no
	 * definitions give "".
	 */
	public String getDefinitionString(){
		
		String definitionString = "";
		
		ArrayList<String> definitions = this.getDefinitions();
		
		if(definitions.size() > 0){
			
			for (String definition : definitions) {
				definitionString = definitionString + definition + "\n\n";
			}
			
		}
		
		return definitionString;
		
	}
	
	
	/**
	 * Strings no longer than length are returned unchanged; longer ones are cut at a word boundary
	 * and "..." is added.
	 */
	public String getDefinitionStringPart(int length){
		
		String definitionString = this.getDefinitionString();
		
		if(definitionString.length() > length){
			
			// cut at the first word boundary after the given length
			BreakIterator breakIterator = BreakIterator.getWordInstance(); 
			breakIterator.setText(definitionString); 
			
			// following() returns the first boundary after the offset. For "hello world" with
			// length 3, the boundaries are 0, 5, 6 and 11, so the cut is at 5 and the result is
			// "hello...". The end of the text is always a boundary past length, so one is found.
			int end	= breakIterator.following(length); 
			definitionString = definitionString.substring(0, end) + "...";
			
		}
		
		return definitionString;
		
	}
	
	
	
	
	/**
	 * Writes only the five timestamp columns, keyed by id; value and path are not written.
	 */
	public void update(Boolean markUploadToServer){
		
		this.open();
		
		ContentValues cv = new ContentValues();
		cv.put("dt_tod", this.dt_tod);
		cv.put("dt_favorited", this.dt_favorited);
		cv.put("dt_visited", this.dt_visited);
		cv.put("dt_related_terms", this.dt_related_terms);
		cv.put("dt_examples", this.dt_examples);
		
		// When the flag is false, upload_to_server keeps its stored value and is not reset to 0.
		if(markUploadToServer){
			cv.put("upload_to_server", 1);
		}
		
		String where =  "id=?";
		String[] whereArgs = { Integer.toString(this.getId()) };
		
		this.database.update("terms", cv, where, whereArgs);
		
		this.close();
		
	}
	
	
	/**
	 * Favorited rows still waiting for upload, newest favorite first by string order of
	 * dt_favorited.
	 */
	public ArrayList<Term> getUnsyncedFavoritedTerms(){
		
		this.open();
		
		ArrayList<Term> allTerms = new ArrayList<Term>();
		
		Cursor cursor = this.database.rawQuery(" SELECT * from terms"
					+ " WHERE dt_favorited IS NOT NULL AND upload_to_server = 1 ORDER by dt_favorited DESC", null);
		
		if(cursor != null && cursor.getCount() > 0){

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				
				Term term = new Term(this.dbHelperContext);
				term.loadByCursor(cursor);
				
				allTerms.add(term);

			}
			
		}
		
		if (cursor != null) {
			cursor.close();
		}

		this.close();
		
		return allTerms;
		
	}
	
	
	/**
	 * Rows flagged for upload whose favorite was removed, with no ordering.
	 */
	public ArrayList<Term> getUnsyncedUnfavoritedTerms(){
		
		this.open();
		
		ArrayList<Term> allTerms = new ArrayList<Term>();
		
		Cursor cursor = this.database.rawQuery(" SELECT * from terms"
					+ " WHERE dt_favorited IS NULL AND upload_to_server = 1", null);
		
		if(cursor != null && cursor.getCount() > 0){

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				
				Term term = new Term(this.dbHelperContext);
				term.loadByCursor(cursor);
				
				allTerms.add(term);

			}
			
		}
		
		if (cursor != null) {
			cursor.close();
		}

		this.close();
		
		return allTerms;
		
	}
	
	
	/**
	 * Clears the flag on every flagged row at once, not only on rows returned earlier, so it
	 * belongs after both unsynced lists have been read.
	 */
	public void markAllTermsAsUploadedToServer(){
		
		this.open();
		
		this.database.execSQL("UPDATE terms"
				+ " set upload_to_server = 0" 
				+ " WHERE upload_to_server = 1");
		
		this.close();
		
	}
	
	
	
	/**
	 * Clears favorites in the database only; this object's dt_favorited field is not changed.
	 */
	public void removeFavorites(){
		
		this.open();
		
		this.database.execSQL("UPDATE terms"
				+ " set dt_favorited = NULL" 
				+ " WHERE dt_favorited IS NOT NULL");
		
		this.close();
		
	}
	
	
	
	/**
	 * Stores the link from this.id to relatedTermId; a link already stored is ignored.
	 */
	public void insertRelatedTerm(int relatedTermId){
		
		this.open();
		
		this.database.execSQL("INSERT OR IGNORE INTO related_terms"
				+ "(related_term_id, term_id)  values('" 
				+ relatedTermId + "', '" 
				+ this.id
				+ "')");
		
		this.close();
		
	}
	
	
	/**
	 * Each linked id is loaded through its own Term and DbHelper, one query per link. Ids with no
	 * terms row are skipped.
	 */
	public ArrayList<Term> getRelatedTerms(){
		
		this.open();
		
		if(this.relatedTerms == null){
			
			ArrayList<Term> allRelatedTerms = new ArrayList<Term>();
			
			Cursor cursor = this.database.rawQuery(" SELECT * from related_terms"
						+ " WHERE term_id = ?", new String[] { String.valueOf(this.getId()) });
			
			if(cursor != null && cursor.getCount() > 0){

				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

					Term term = new Term(this.dbHelperContext);
					term.loadById(cursor.getInt(cursor.getColumnIndex("related_term_id")));
					
					// loadById leaves id at 0 when no row matches, so exists() filters out links
					// to terms not stored locally.
					if(term.exists()){
						allRelatedTerms.add(term);
					}

				}
				
			}
			
			if (cursor != null) {
				cursor.close();
			}
			
			this.relatedTerms = allRelatedTerms;
			
		}
		
		this.close();
		
		return this.relatedTerms; 
		
	}
	
	
	/**
	 * All three text values are quoted with sqlEscapeString; the ids are inserted as quoted
	 * literals.
	 */
	public void insertExample(int exampleId, String example, String source, String sourceUrl){
		
		this.open();
		
		this.database.execSQL("INSERT OR IGNORE INTO examples"
				+ "(id, term_id, example, source, source_url)  values('" 
				+ exampleId + "', '" 
				+ this.id + "', " 
				+ DatabaseUtils.sqlEscapeString(example) + ", " 
				+ DatabaseUtils.sqlEscapeString(source) + ", " 
				+ DatabaseUtils.sqlEscapeString(sourceUrl)
				+ ")");
		
		this.close();
		
	}
	
	
	/**
	 * Cached after the first read, in the same way as getDefinitions; rows are mapped column by
	 * column into Example objects.
	 */
	public ArrayList<Example> getExamples(){
		
		this.open();
		
		if(this.examples == null){
			
			ArrayList<Example> allExamples = new ArrayList<Example>();
			
			String selectQuery = "SELECT * from examples WHERE term_id = ?";
			Cursor cursor = this.database.rawQuery(selectQuery, new String[] { String.valueOf(this.getId()) });
			
			if(cursor != null && cursor.getCount() > 0){

				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

					Example example = new Example();
					example.setValues(cursor.getInt(cursor.getColumnIndex("id")),
								cursor.getString(cursor.getColumnIndex("example")),
								cursor.getString(cursor.getColumnIndex("source")),
								cursor.getString(cursor.getColumnIndex("source_url")));
					allExamples.add(example);

				}
				
			}
			
			if (cursor != null) {
				cursor.close();
			}
			
			
			this.examples = allExamples;
			
		}
		
		this.close();
		
		return this.examples;
		
	}
	
	
	
	/**
	 * Runs three LIKE passes in order: prefix match, then contains, then suffix. Earlier matches
	 * stay first and ids are deduplicated. The 25 cap is checked only before each pass, so the
	 * list can grow past 25. % and _ in the query act as wildcards.
	 */
	public ArrayList<Term> search(String query){
		
		ArrayList<Integer> termIdCache = new ArrayList<Integer>();
		// Seeding with 0 also drops any term that came back with the unloaded id.
		termIdCache.add(0);
		
		int maxTermCount = 25;
		ArrayList<Term> terms = new ArrayList<Term>();
		
		// With "cat", this pattern is "cat%" and ranks "catalog" ahead of "bobcat", which is found
		// later by "%cat%".
		ArrayList<Term> likePattern1 = this.searchLike(query + "%");
		
		if(likePattern1.size() > 0){
			
			for (Term term : likePattern1) {
				
				if(termIdCache.indexOf(term.getId()) < 0){
					terms.add(term);	
					termIdCache.add(term.getId());
				}
				
			}
			
		}
		
		
		// Later passes run only while fewer than 25 terms have been collected.
		if(terms.size() < maxTermCount){
			
			ArrayList<Term> likePattern2 = this.searchLike("%" + query + "%");
			
			if(likePattern2.size() > 0 || terms.size() < maxTermCount){
				
				for (Term term : likePattern2) {
					
					if(termIdCache.indexOf(term.getId()) < 0){
						terms.add(term);	
						termIdCache.add(term.getId());
					}
					
				}
				
			}
			
		}
		
		
		if(terms.size() < maxTermCount){
			
			ArrayList<Term> likePattern3 = this.searchLike("%" + query);
			
			if(likePattern3.size() > 0 || terms.size() < maxTermCount){
				
				for (Term term : likePattern3) {
					
					if(termIdCache.indexOf(term.getId()) < 0){
						terms.add(term);	
						termIdCache.add(term.getId());
					}
					
				}
				
			}
			
		}
		
		
		return terms;
		
	}
	
	
	/**
	 * Returns up to 25 rows whose value matches the pattern as given. SQLite's LIKE ignores ASCII
	 * case by default.
	 */
	public ArrayList<Term> searchLike(String query){
		
		this.open();
		
		int maxTermCount = 25;
		ArrayList<Term> terms = new ArrayList<Term>();
		
		// The limit is passed as a bound string, which SQLite converts to a number.
		String selectQuery = "SELECT * from terms WHERE value lIKE ? LIMIT ?";
		Cursor cursor = this.database.rawQuery(selectQuery, new String[] { query, String.valueOf(maxTermCount) });
		
		if (cursor != null){
			cursor.moveToFirst();
		}
		
		
		if(cursor != null && cursor.getCount() > 0){

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

				Term term = new Term(this.dbHelperContext);
				term.loadByCursor(cursor);
				
				terms.add(term);

			}
			
		}
		
		
		if (cursor != null) {
			cursor.close();
		}
		
		this.close();
		
		
		return terms;
		
	}
	
	
	/**
	 * The text "null" counts as not favorited, the same as a real null.
	 */
	public Boolean isFavorited(){
		
		return (this.getDtFavorited() != null && !this.getDtFavorited().equals("null")) ? true : false;
		
	}
	
	
	/**
	 * Every favorited term, newest first, using string order of the UTC stamp.
	 */
	public ArrayList<Term> getFavoritedTerms(){
		
		this.open();
		
		ArrayList<Term> allTerms = new ArrayList<Term>();
		
		Cursor cursor = this.database.rawQuery(" SELECT * from terms"
					+ " WHERE dt_favorited IS NOT NULL "
					+ " ORDER by dt_favorited DESC", null);
		
		if(cursor != null && cursor.getCount() > 0){

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				
				Term term = new Term(this.dbHelperContext);
				term.loadByCursor(cursor);
				
				allTerms.add(term);

			}
			
		}
		
		if (cursor != null) {
			cursor.close();
		}

		this.close();
		
		return allTerms;
		
	}
	
	
	/**
	 * The 25 most recently visited terms; rows with no dt_visited are left out.
	 */
	public ArrayList<Term> getRecentTerms(){
		
		this.open();
		
		ArrayList<Term> allTerms = new ArrayList<Term>();
		
		int maxTermCount = 25;
		Cursor cursor = this.database.rawQuery(" SELECT * from terms"
					+ " WHERE dt_visited IS NOT NULL "
					+ " ORDER by dt_visited DESC"
					+ "  LIMIT ?", new String[] { String.valueOf(maxTermCount) });
		
		if(cursor != null && cursor.getCount() > 0){

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				
				Term term = new Term(this.dbHelperContext);
				term.loadByCursor(cursor);
				
				allTerms.add(term);

			}
			
		}
		
		if (cursor != null) {
			cursor.close();
		}

		this.close();
		
		return allTerms;
		
	}
	
	
	
	
	
	/**
	 * Random terms in the category that have at least one definition.
	 */
	public ArrayList<Term> getTermsByCategory(Category category, int limit){
		
		this.open();
		
		ArrayList<Term> terms = new ArrayList<Term>();
		
		
		// The LEFT JOIN plus IS NOT NULL keeps only terms with definitions and returns one row per
		// definition, so a term can appear more than once. limit is put into the SQL text
		// directly.
		String selectQuery = "SELECT terms.* from terms"
				+ " INNER JOIN term_categories"
				+ " ON terms.id = term_categories.term_id"
				+ " INNER JOIN categories"
				+ " ON categories.id = term_categories.category_id"
				+ " LEFT JOIN definitions"
				+ " ON terms.id = definitions.term_id"
				+ " WHERE definitions.term_id IS NOT NULL AND categories.id=?"
				+ " ORDER BY RANDOM() LIMIT " + limit;
		
		
		Cursor cursor = this.database.rawQuery(selectQuery, new String[] { String.valueOf(category.getId()) });
		
		if (cursor != null){
			cursor.moveToFirst();
		}
		
		if(cursor != null && cursor.getCount() > 0){

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				
				Term term = new Term(this.dbHelperContext);
				term.loadByCursor(cursor);
				
				terms.add(term);

			}
			
		}
		
		if (cursor != null) {
			cursor.close();
		}

		this.close();
		
		return terms;
		
	}
	
	
	/**
	 * Terms with no definitions rows, each loaded again by id.
	 */
	public ArrayList<Term> getNextTermsToDownloadDefinitionsFor(int limit){
		
		this.open();
		
		ArrayList<Term> terms = new ArrayList<Term>();
		
		
		// A LEFT JOIN with IS NULL keeps terms that have no matching definition; the id is aliased
		// to term_id for the lookup below.
		String selectQuery = "SELECT terms.id as term_id from terms"
				+ " LEFT JOIN definitions"
				+ " ON terms.id = definitions.term_id"
				+ " where definitions.term_id IS NULL LIMIT ?";
		
		
		Cursor cursor = this.database.rawQuery(selectQuery, new String[] { String.valueOf(limit) });
		
		if (cursor != null){
			cursor.moveToFirst();
		}
		
		
		if(cursor != null && cursor.getCount() > 0){

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				
				Term term = new Term(this.dbHelperContext);
				term.loadById(cursor.getInt(cursor.getColumnIndex("term_id")));
				
				terms.add(term);

			}
			
		}
		
		if (cursor != null) {
			cursor.close();
		}

		this.close();
		
		return terms;
		
	}
	
	
	
	
	/**
	 * Returns the UTC time 14 days before now, formatted like the stored stamps, so SQL can
	 * compare them as strings.
	 */
	private String getDateAFortnightAgo(){
		
		long milliSecondsInFortnight = 1209600000L;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Returned only if parsing fails; this value sorts before any real stamp, so the "<= ?"
		// checks then match only null stamps.
		String fortnightAgoDate = "0000-00-00 00:00:00";
		String currentDate = dateFormat.format(new Date());
		
		try {
			
			// Now is formatted and parsed back, which drops milliseconds before 1209600000 ms are
			// subtracted.
			Date date = dateFormat.parse(currentDate);
			Date dateAFortnightAgo = new Date(date.getTime() - milliSecondsInFortnight);
			fortnightAgoDate = dateFormat.format(dateAFortnightAgo);
			
		} catch (ParseException e) { }
		
		return fortnightAgoDate;
		
	}
	
	
	
	/**
	 * Picks terms with no related_terms rows whose last attempt is missing or at least 14 days
	 * old, loading each by id.
	 */
	public ArrayList<Term> getNextTermsToDownloadRelatedTerms(int limit){
		
		
		this.open();
		
		ArrayList<Term> terms = new ArrayList<Term>();
		
		String fortnightAgoDate = this.getDateAFortnightAgo();
		
		// With no related rows, a term stamped 20 days ago passes because its stamp is at or below
		// the cutoff. One stamped 3 days ago is skipped until 14 days have passed.
		String selectQuery = "SELECT terms.id as term_id from terms"
				+ " LEFT JOIN related_terms"
				+ " ON terms.id = related_terms.term_id"
				+ " where related_terms.term_id IS NULL"
				+ " and (terms.dt_related_terms"
				+ " <= ? OR terms.dt_related_terms IS NULL) LIMIT ?";
		
		
		Cursor cursor = this.database.rawQuery(selectQuery, new String[] { fortnightAgoDate, String.valueOf(limit) });
		
		if (cursor != null){
			cursor.moveToFirst();
		}
		
		
		if(cursor != null && cursor.getCount() > 0){

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				
				Term term = new Term(this.dbHelperContext);
				term.loadById(cursor.getInt(cursor.getColumnIndex("term_id")));
				
				terms.add(term);

			}
			
		}
		
		if (cursor != null) {
			cursor.close();
		}

		this.close();
		
		return terms;
		
	}
	
	
	
	
	
	/**
	 * Same selection as getNextTermsToDownloadRelatedTerms, but for the examples table and
	 * dt_examples.
	 */
	public ArrayList<Term> getNextTermsToDownloadExamples(int limit){
		
		
		this.open();
		
		ArrayList<Term> terms = new ArrayList<Term>();
		
		String fortnightAgoDate = this.getDateAFortnightAgo();
		
		// Terms with no examples rows, and with dt_examples null or at or before the cutoff, up to
		// limit rows.
		String selectQuery = "SELECT terms.id as term_id from terms"
				+ " LEFT JOIN examples"
				+ " ON terms.id = examples.term_id"
				+ " where examples.term_id IS NULL"
				+ " and (terms.dt_examples"
				+ " <= ? or terms.dt_examples IS NULL)"
				+ "LIMIT ?";
		
		
		Cursor cursor = this.database.rawQuery(selectQuery, new String[] { fortnightAgoDate, String.valueOf(limit) });
		
		if (cursor != null){
			cursor.moveToFirst();
		}
		
		
		if(cursor != null && cursor.getCount() > 0){

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				
				Term term = new Term(this.dbHelperContext);
				term.loadById(cursor.getInt(cursor.getColumnIndex("term_id")));
				
				terms.add(term);

			}
			
		}
		
		if (cursor != null) {
			cursor.close();
		}

		this.close();
		
		return terms;
		
	}
	
}

/*
 * Wraps one of two SQLite databases, picked by the kind given to the constructor. Kind 1 holds
 * word-book tables (books, entries, progress, basic_cache). Kind 0 holds articles with their
 * sentences, a lookup cache, saved words, import jobs and playlists. onCreate and onUpgrade branch
 * on kind the same way, and the playlist methods cast playlistRevision to AtomicInteger, so they
 * assume kind 0. Multi-row writes each run in one transaction, and editArticle and translations
 * re-read the stored body inside it and refuse to write if it changed.
 */
package com.tellanex.english;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store extends SQLiteOpenHelper {
	// Application context for the word-book database, playlist change counter for the article database.
	public final Object playlistRevision;
	// 1 opens the word-book database, 0 the article database.
	public final int kind;

	public Store(LumaApp app, int kind) {
		// Kind 1 opens wordbooks.db at schema version 5, otherwise luma.db at version 7;
		// SQLiteOpenHelper compares these with the stored version to choose between onCreate and
		// onUpgrade.
		super(app, kind == 1 ? "wordbooks.db" : "luma.db", null, kind == 1 ? 5 : 7);
		this.kind = kind;
		// The word-book upgrade to version 5 needs a Context to pass to EchoUi.books and
		// EchoUi.index, while the article side needs a change counter, which starts at 0.
		playlistRevision = kind == 1 ? app.getApplicationContext() : new AtomicInteger();
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Entries and progress are keyed by (book, word), and entry_word lets one word be found
		// across all books.
		if (kind != 0) {
			db.execSQL("CREATE TABLE books(id TEXT PRIMARY KEY,version TEXT NOT NULL,meta TEXT NOT NULL)");
			db.execSQL("CREATE TABLE entries(book TEXT NOT NULL,word TEXT NOT NULL,position INTEGER NOT NULL,content TEXT NOT NULL,PRIMARY KEY(book,word))");
			db.execSQL("CREATE INDEX entry_word ON entries(word)");
			db.execSQL("CREATE TABLE progress(book TEXT NOT NULL,word TEXT NOT NULL,mastered INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(book,word))");
			db.execSQL("CREATE TABLE basic_cache(word TEXT PRIMARY KEY,content TEXT NOT NULL,cached INTEGER NOT NULL)");
			return;
		}
		// Sentences are keyed by (article, idx) with idx counted from 0 by write, and saved_word
		// refuses a second row with the same normalized word and sentence.
		db.execSQL("CREATE TABLE article(id TEXT PRIMARY KEY,title TEXT NOT NULL,body TEXT NOT NULL,created INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE sentence(article TEXT NOT NULL,idx INTEGER NOT NULL,en TEXT NOT NULL,zh TEXT NOT NULL DEFAULT '',source TEXT NOT NULL DEFAULT '',PRIMARY KEY(article,idx))");
		db.execSQL("CREATE TABLE word(cache_key TEXT PRIMARY KEY,content TEXT NOT NULL)");
		db.execSQL("CREATE TABLE saved_word(id INTEGER PRIMARY KEY AUTOINCREMENT,word TEXT NOT NULL,normalized TEXT NOT NULL,sentence TEXT NOT NULL,article_id TEXT NOT NULL,article_title TEXT NOT NULL,content TEXT NOT NULL DEFAULT '',created INTEGER NOT NULL,UNIQUE(normalized,sentence))");
		db.execSQL("CREATE TABLE photo_job(id TEXT PRIMARY KEY,data TEXT NOT NULL)");
		db.execSQL("CREATE TABLE playlist(id TEXT PRIMARY KEY,name TEXT NOT NULL,created INTEGER NOT NULL)");
		// Each article may appear once per playlist and each position once per playlist, so
		// savePlaylist has to clear a list's items before numbering them again.
		db.execSQL("CREATE TABLE playlist_item(playlist TEXT NOT NULL,article TEXT NOT NULL,position INTEGER NOT NULL,PRIMARY KEY(playlist,article),UNIQUE(playlist,position))");
		db.execSQL("CREATE INDEX playlist_item_article ON playlist_item(article)");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int old, int next) {
		// Each step runs when the stored version is below it, so one upgrade passes through every
		// later step in order; for example old=2 runs steps 3, 4 and 5.
		if (kind != 0) {
			// Version 2 removes the book with id zk from entries, progress and books.
			if (old < 2) for (String table : new String[]{"entries","progress"}) db.delete(table,"book=?",new String[]{"zk"});
			if (old < 2) db.delete("books","id=?",new String[]{"zk"});
			if (old < 3) {
				ArrayList<String> remote = new ArrayList<>();
				// Matching ids are collected first and deleted only after the cursor closes; a
				// book whose meta is not valid JSON is skipped and kept.
				try (Cursor cursor = db.rawQuery("SELECT id,meta FROM books",null)) {
					while (cursor.moveToNext()) try {
						JSONObject json = new JSONObject(cursor.getString(1));
						if (cursor.getString(0).equals("zk") || cursor.getString(0).equals("cet4_eudic")
								|| json.optString("source").equals("ECDICT")
								|| json.optString("phoneticSource").equals("ECDICT"))
							remote.add(cursor.getString(0));
					} catch (JSONException ignored) {}
				}
				for (String id : remote) {
					db.delete("entries","book=?",new String[]{id});
					db.delete("books","id=?",new String[]{id});
					// Progress for one listed id is kept, so its mastered marks outlive the
					// deletion of its entries.
					if (!id.equals("cet4_eudic")) db.delete("progress","book=?",new String[]{id});
				}
				db.delete("basic_cache",null,null);
			}
			if (old < 4) {
				// Every entry's content is reset to an empty JSON object instead of deleting rows,
				// which keeps word order and progress keys intact.
				db.execSQL("UPDATE entries SET content='{}'");
				db.delete("basic_cache",null,null);
			}
			// Rebuilds the index of each book that is both installed and returned by EchoUi.books.
			// Any failure, including an index rejected by writeIndex, is rethrown as
			// SQLiteException, so the upgrade transaction is not committed and the stored version
			// stays below 5.
			if (old < 5) {
				Context context = (Context) playlistRevision;
				try {
					HashSet<String> installed = new HashSet<>();
					try (Cursor cursor = db.rawQuery("SELECT id FROM books",null)) {
						while (cursor.moveToNext()) installed.add(cursor.getString(0));
					}
					for (JSONObject book : EchoUi.books(context))
						if (installed.contains(book.getString("id")))
							writeIndex(db,book,EchoUi.index(context,book.getString("id")));
					db.delete("basic_cache",null,null);
				} catch (Exception e) {
					throw new SQLiteException("离线词表更新失败",e);
				}
			}
			return;
		}
		// Steps mirror onCreate so an upgraded database ends with the same tables; for example
		// old=4 runs steps 5, 6 and 7.
		if (old < 2) db.execSQL("CREATE TABLE saved_word(id INTEGER PRIMARY KEY AUTOINCREMENT,word TEXT NOT NULL,normalized TEXT NOT NULL,sentence TEXT NOT NULL,article_id TEXT NOT NULL,article_title TEXT NOT NULL,content TEXT NOT NULL DEFAULT '',created INTEGER NOT NULL,UNIQUE(normalized,sentence))");
		if (old < 3) db.execSQL("ALTER TABLE sentence ADD COLUMN source TEXT NOT NULL DEFAULT ''");
		if (old < 4) db.execSQL("CREATE TABLE photo_job(id TEXT PRIMARY KEY,data TEXT NOT NULL)");
		if (old < 5) {
			db.execSQL("CREATE TABLE playlist(id TEXT PRIMARY KEY,name TEXT NOT NULL,created INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE playlist_item(playlist TEXT NOT NULL,article TEXT NOT NULL,position INTEGER NOT NULL,PRIMARY KEY(playlist,article),UNIQUE(playlist,position))");
			db.execSQL("CREATE INDEX playlist_item_article ON playlist_item(article)");
		}
		if (old < 6) {
			ArrayList<Long> savedIds = new ArrayList<>();
			// Version 6 blanks saved-word content and deletes cache rows that legacyDictionary
			// flags, gathering ids first and changing rows after each cursor closes.
			try (Cursor cursor = db.rawQuery("SELECT id,content FROM saved_word WHERE length(content)>0",null)) {
				while (cursor.moveToNext()) if (legacyDictionary(cursor.getString(1))) savedIds.add(cursor.getLong(0));
			}
			ContentValues saved = new ContentValues(); saved.put("content","");
			for (long id : savedIds) db.update("saved_word",saved,"id=?",new String[]{String.valueOf(id)});
			ArrayList<String> cacheKeys = new ArrayList<>();
			try (Cursor cursor = db.rawQuery("SELECT cache_key,content FROM word",null)) {
				while (cursor.moveToNext()) if (legacyDictionary(cursor.getString(1))) cacheKeys.add(cursor.getString(0));
			}
			for (String key : cacheKeys) db.delete("word","cache_key=?",new String[]{key});
		}
		// Version 7 then empties the whole lookup cache and blanks every saved word's content, so
		// it also covers anything step 6 left.
		if (old < 7) {
			db.delete("word",null,null);
			db.execSQL("UPDATE saved_word SET content=''");
		}
	}

	/**
	 * Uses a random UUID as id and rejects a body that yields no sentences before opening the
	 * database. It writes in one transaction and returns the article read back by get after the
	 * commit.
	 */
	public Article insert(String title, String body) {
		String id = UUID.randomUUID().toString();
		long created = System.currentTimeMillis();
		ArrayList<String> sentences = EchoUi.split(body);
		if (sentences.isEmpty()) throw new IllegalArgumentException("请粘贴文章内容");
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			write(db,id,title,body,created,sentences);
			db.setTransactionSuccessful();
		} finally { db.endTransaction(); }
		return get(id);
	}

	/** Writes the article row and one sentence row per sentence, inside the caller's transaction. */
	private static void write(SQLiteDatabase db,String id,String title,String body,long created,ArrayList<String> sentences) {
		ContentValues article = new ContentValues();
		article.put("id",id); article.put("title",title); article.put("body",body); article.put("created",created);
		db.insertOrThrow("article",null,article);
		// idx follows list order from 0, which get relies on through ORDER BY idx, and zh starts
		// empty until translations fills it.
		for (int index = 0; index < sentences.size(); index++) {
			ContentValues row = new ContentValues();
			row.put("article",id); row.put("idx",index); row.put("en",sentences.get(index)); row.put("zh","");
			db.insertOrThrow("sentence",null,row);
		}
	}

	/**
	 * previousBody is the body the caller opened. If the row is gone or its body differs,
	 * IOException is thrown and the transaction rolls back with nothing written.
	 */
	public Article editArticle(String id,String previousBody,String title,String body) throws IOException {
		ArrayList<String> sentences = EchoUi.split(body);
		if (sentences.isEmpty()) throw new IOException("正文不能为空");
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			Article current = get(id);
			if (current == null || !current.body.equals(previousBody))
				throw new IOException("文章已经变化，请重新打开后修改。");
			ContentValues article = new ContentValues();
			article.put("title",title); article.put("body",body);
			db.update("article",article,"id=?",new String[]{id});
			// Sentences are rebuilt only when the body text changed, so a title-only edit keeps
			// existing translations; a rebuild resets every zh to empty.
			if (!body.equals(current.body)) {
				db.delete("sentence","article=?",new String[]{id});
				for (int index = 0; index < sentences.size(); index++) {
					ContentValues row = new ContentValues();
					row.put("article",id); row.put("idx",index); row.put("en",sentences.get(index)); row.put("zh","");
					db.insertOrThrow("sentence",null,row);
				}
			}
			db.setTransactionSuccessful();
			// Reads the updated rows before endTransaction commits them.
			return get(id);
		} finally { db.endTransaction(); }
	}

	/**
	 * The word is turned into the progress key by entryKey for this dictionary; a missing row or
	 * any value other than 1 counts as not mastered.
	 */
	public boolean mastered(String dictionary,String word) {
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT mastered FROM progress WHERE book=? AND word=?",new String[]{dictionary,Store.entryKey(dictionary,word)})) {
			return cursor.moveToFirst() && cursor.getInt(0) == 1;
		}
	}

	/**
	 * Cached lookups tied to the article's sentences go to retainArticleWords before any delete.
	 * Its checked exceptions become IllegalStateException and runtime ones pass through unchanged.
	 * Either kind of exception rolls back the whole delete.
	 */
	public void deleteArticle(String id) {
		SQLiteDatabase db = getWritableDatabase();
		boolean removed = false;
		db.beginTransaction();
		try {
			Article deleted = get(id);
			if (deleted != null) retainArticleWords(deleted);
			// An article stored by finishImport shares its id with the import job, so the job row
			// goes too.
			db.delete("photo_job","id=?",new String[]{id});
			removed = db.delete("playlist_item","article=?",new String[]{id}) > 0;
			db.delete("sentence","article=?",new String[]{id});
			db.delete("article","id=?",new String[]{id});
			db.setTransactionSuccessful();
		} catch (RuntimeException error) {
			throw error;
		} catch (Exception error) {
			throw new IllegalStateException("无法保留本地单词释义，请重试。",error);
		} finally { db.endTransaction(); }
		// The revision is bumped only when some playlist lost an item and only after commit; a
		// thrown exception never reaches this line.
		if (removed) ((AtomicInteger)playlistRevision).incrementAndGet();
	}

	/**
	 * Returns null for an unknown id; otherwise returns the article with its sentences ordered by
	 * idx, or an empty list when it has none.
	 */
	public Article get(String id) {
		try (Cursor article = getReadableDatabase().rawQuery("SELECT title,body,created FROM article WHERE id=?",new String[]{id})) {
			if (!article.moveToFirst()) return null;
			ArrayList<Sentence> sentences = new ArrayList<>();
			try (Cursor rows = getReadableDatabase().rawQuery("SELECT idx,en,zh FROM sentence WHERE article=? ORDER BY idx",new String[]{id})) {
				while (rows.moveToNext()) sentences.add(new Sentence(rows.getInt(0),rows.getString(1),rows.getString(2)));
			}
			return new Article(id,article.getString(0),article.getString(1),article.getLong(2),sentences);
		}
	}

	public String importData(String id) {
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM photo_job WHERE id=?",new String[]{id})) {
			// Returns the stored job text, or null when no job has this id.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	public void importData(String id,String data) {
		ContentValues row = new ContentValues();
		row.put("id",id); row.put("data",data);
		// Replacing means a job with the same id is overwritten rather than rejected.
		getWritableDatabase().replaceOrThrow("photo_job",null,row);
	}

	public ArrayList<String> imports() {
		ArrayList<String> imports = new ArrayList<>();
		// The query has no ORDER BY, so the order of jobs is whatever SQLite returns.
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM photo_job",null)) {
			while (cursor.moveToNext()) imports.add(cursor.getString(0));
		}
		return imports;
	}

	public void removeImport(String id) {
		getWritableDatabase().delete("photo_job","id=?",new String[]{id});
	}

	/** Stores the import's article under the import's id and saves the task as done, in one transaction. */
	public void finishImport(JSONObject task,String title,String body) throws JSONException {
		String id = task.getString("id");
		ArrayList<String> sentences = EchoUi.split(body);
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// write uses insertOrThrow, so finishing an import whose id already has an article
			// throws and leaves the job row untouched.
			write(db,id,title,body,System.currentTimeMillis(),sentences);
			// put changes task in place before it is saved, so the caller's object also reads
			// state done, and the article and job commit or roll back together.
			importData(id,task.put("state","done").toString());
			db.setTransactionSuccessful();
		} finally { db.endTransaction(); }
	}

	public String word(String key) {
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT content FROM word WHERE cache_key=?",new String[]{key})) {
			// Returns the cached content for the key, or null when none is stored.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	public void word(String key,String content) {
		ContentValues row = new ContentValues();
		row.put("cache_key",key); row.put("content",content);
		// insertWithOnConflict returns -1 on failure, which becomes SQLiteException so callers
		// cannot take an unsaved lookup as stored.
		if (getWritableDatabase().insertWithOnConflict("word",null,row,SQLiteDatabase.CONFLICT_REPLACE) < 0) throw new SQLiteException("无法保存单词释义");
	}

	public void saveWord(String word,String sentence,String articleId,String articleTitle,String content) {
		SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
		try {
			// Any existing row with the same normalized form blocks a new row. The content, passed
			// through sourcedContent, then only fills rows whose content is blank. Otherwise a new
			// row records the sentence and article the word was first saved from.
			if (savedWord(word) == null) {
				ContentValues row = new ContentValues();
				row.put("word",word); row.put("normalized",Store.normalizedWord(word));
				row.put("sentence",sentence); row.put("article_id",articleId);
				row.put("article_title",articleTitle); row.put("content",content);
				row.put("created",System.currentTimeMillis());
				db.insertOrThrow("saved_word",null,row);
			} else fillSavedWord(db,word,Store.sourcedContent(word,sentence,content));
			db.setTransactionSuccessful();
		} finally { db.endTransaction(); }
	}

	public SavedWord savedWord(String word) {
		// Picks one row per normalized word: rows with non-blank content first, then the oldest,
		// with id breaking ties; for example an empty older row loses to a newer filled one.
		try (Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT id,word,sentence,article_id,article_title,content,created,normalized FROM saved_word WHERE normalized=? "
				+"ORDER BY CASE WHEN length(trim(content))>0 THEN 0 ELSE 1 END,created ASC,id ASC LIMIT 1",
				new String[]{normalizedWord(word)})) {
			return cursor.moveToFirst() ? readSavedWord(cursor) : null;
		}
	}

	public ArrayList<SavedWord> savedWords() {
		ArrayList<SavedWord> words = new ArrayList<>();
		// Newest first, with the higher id first when two rows share a timestamp.
		try (Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT id,word,sentence,article_id,article_title,content,created,normalized FROM saved_word ORDER BY created DESC,id DESC",null)) {
			while (cursor.moveToNext()) words.add(readSavedWord(cursor));
		}
		return words;
	}

	public ArrayList<SavedWord> savedWords(String word) {
		ArrayList<SavedWord> words = new ArrayList<>();
		// Every row for the word's normalized form, oldest first.
		try (Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT id,word,sentence,article_id,article_title,content,created,normalized FROM saved_word WHERE normalized=? ORDER BY created,id",new String[]{normalizedWord(word)})) {
			while (cursor.moveToNext()) words.add(readSavedWord(cursor));
		}
		return words;
	}

	// Every cached lookup, by cache key.
	public HashMap<String,String> wordCacheRows() {
		HashMap<String,String> rows = new HashMap<>();
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT cache_key,content FROM word",null)) {
			while (cursor.moveToNext()) rows.put(cursor.getString(0),cursor.getString(1));
		}
		return rows;
	}

	// The article sentences words are looked up in, the sentence half of exact cache keys.
	public ArrayList<String> wordLookupSentences() {
		ArrayList<String> sentences = new ArrayList<>();
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT en FROM sentence",null)) {
			while (cursor.moveToNext()) sentences.add(cursor.getString(0));
		}
		return sentences;
	}

	/**
	 * An exact cache key pairs a word form with a sentence. For each sentence, each cached key
	 * built from a token's forms is passed to WordLookupCache.retain as a SavedWord with id -1.
	 * Returns at once when the cache is empty.
	 */
	public void retainArticleWords(Article article) throws Exception {
		HashSet<String> baseKeys = new HashSet<>();
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT cache_key FROM word",null)) {
			while (cursor.moveToNext()) baseKeys.add(cursor.getString(0));
		}
		if (baseKeys.isEmpty()) return;
		WordLookupCache connections = new WordLookupCache(this);
		// Matches runs of letters joined by straight or curly apostrophes or hyphens, so "don't"
		// and "well-known" match whole, while digits and other marks split tokens.
		Pattern words = Pattern.compile("[A-Za-z]+(?:['’\\-][A-Za-z]+)*");
		for (Sentence sentence : (ArrayList<Sentence>) article.sentences) {
			LinkedHashSet<String> variants = new LinkedHashSet<>();
			Matcher matcher = words.matcher(sentence.en);
			while (matcher.find()) {
				String original = matcher.group().toLowerCase(Locale.US);
				String basic = normalizedWord(original);
				// For "Don’t" the forms are "don’t", "don't" and "don’t" again; the LinkedHashSet
				// drops the repeat and keeps first-seen order, so each key is checked once.
				variants.add(original); variants.add(basic); variants.add(basic.replace('\'','’'));
			}
			for (String variant : variants) {
				String key = WordLookupCache.exactKey(variant,sentence.en);
				// The key set loaded up front avoids a query for each form that is not cached.
				if (!baseKeys.contains(key)) continue;
				String content = word(key);
				if (content != null) connections.retain(new SavedWord(
					-1,variant,sentence.en,article.id,article.title,content,normalizedWord(variant)));
			}
		}
	}

	/**
	 * Each row with this normalized form goes to retain before all of them are deleted; db comes
	 * from the caller, so the delete joins the caller's transaction.
	 */
	public void removeSavedWordsNormalized(SQLiteDatabase db,String normalized) throws Exception {
		WordLookupCache connections = new WordLookupCache(this);
		try (Cursor cursor = db.rawQuery(
			"SELECT id,word,sentence,article_id,article_title,content,created,normalized FROM saved_word WHERE normalized=?",
			new String[]{normalized})) {
			while (cursor.moveToNext()) connections.retain(readSavedWord(cursor));
		}
		db.delete("saved_word","normalized=?",new String[]{normalized});
	}

	public Playlist playlist(String id) {
		// A null id or an unknown playlist gives null. The join with article drops items whose
		// article no longer exists and keeps the rest in position order.
		if (id == null) return null;
		try (Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT name,created FROM playlist WHERE id=?",new String[]{id})) {
			if (!cursor.moveToFirst()) return null;
			ArrayList<String> articles = new ArrayList<>();
			try (Cursor rows = getReadableDatabase().rawQuery(
					"SELECT i.article FROM playlist_item i JOIN article a ON a.id=i.article "
					+"WHERE i.playlist=? ORDER BY i.position",new String[]{id})) {
				while (rows.moveToNext()) articles.add(rows.getString(0));
			}
			return new Playlist(id,cursor.getString(0),cursor.getLong(1),articles);
		}
	}

	public ArrayList<Playlist> playlists() {
		ArrayList<Playlist> lists = new ArrayList<>();
		// Newest first; each playlist is then loaded through playlist, which runs two more
		// queries.
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM playlist ORDER BY created DESC,id",null)) {
			while (cursor.moveToNext()) lists.add(playlist(cursor.getString(0)));
		}
		return lists;
	}

	public ArrayList<Article> playlistArticles(String id) {
		ArrayList<Article> articles = new ArrayList<>();
		Playlist playlist = playlist(id);
		// An unknown playlist yields an empty list.
		if (playlist != null) for (String article : playlist.articleIds) articles.add(get(article));
		return articles;
	}

	public ArrayList<Article> all() {
		ArrayList<Article> articles = new ArrayList<>();
		// Same order as libraryRows, newest first, with one get per article.
		for (LibraryRow row : libraryRows()) articles.add(get(row.id));
		return articles;
	}

	/** A null id creates the playlist; the items are replaced by ids in their given order. */
	public Playlist savePlaylist(String id,String name,java.util.List<String> ids) throws IOException {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The trimmed name is saved for new and existing playlists; an update that matches no
			// row means the list is gone, and the thrown IOException rolls everything back.
			ContentValues row = new ContentValues(); row.put("name",name.trim());
			if (id == null) {
				id = UUID.randomUUID().toString();
				row.put("id",id); row.put("created",System.currentTimeMillis());
				db.insertOrThrow("playlist",null,row);
			} else if (db.update("playlist",row,"id=?",new String[]{id}) == 0) throw new IOException("列表已不存在");
			// Old items are removed first because the primary key and UNIQUE(playlist,position)
			// would refuse reinserted rows; a repeated article id in ids throws on insert and
			// rolls back.
			db.delete("playlist_item","playlist=?",new String[]{id});
			for (int position = 0; position < ids.size(); position++) {
				ContentValues item = new ContentValues();
				item.put("playlist",id); item.put("article",ids.get(position)); item.put("position",position);
				db.insertOrThrow("playlist_item",null,item);
			}
			db.setTransactionSuccessful();
		} finally { db.endTransaction(); }
		((AtomicInteger)playlistRevision).incrementAndGet();
		return playlist(id);
	}

	public void deletePlaylist(String id) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Items go before the playlist row; the revision below is bumped even when no playlist
			// had this id.
			db.delete("playlist_item","playlist=?",new String[]{id});
			db.delete("playlist","id=?",new String[]{id});
			db.setTransactionSuccessful();
		} finally { db.endTransaction(); }
		((AtomicInteger)playlistRevision).incrementAndGet();
	}

	/** Writes zh and source for the batch, only while the stored body still equals body. */
	public void translations(String articleId,String body,java.util.List<Sentence> batch,java.util.Map<Integer,String> zh,String source) throws IOException {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			Article current = get(articleId);
			if (current == null || !current.body.equals(body)) throw new IOException("文章已经变化，翻译未保存。");
			for (Sentence sentence : batch) {
				// zh must hold an entry for every sentence index in batch, because the zh column
				// is NOT NULL; sentences outside batch keep their current translation and source.
				ContentValues row = new ContentValues(); row.put("zh",zh.get(sentence.index)); row.put("source",source);
				db.update("sentence",row,"article=? AND idx=?",new String[]{articleId,String.valueOf(sentence.index)});
			}
			db.setTransactionSuccessful();
		} finally { db.endTransaction(); }
	}

	public ArrayList<LibraryRow> libraryRows() {
		ArrayList<LibraryRow> rows=new ArrayList<>();
		// The LEFT JOIN keeps articles that have no sentences with a count of 0. The preview is
		// the first 320 characters of the body with whitespace runs collapsed to single spaces and
		// trimmed.
		try (Cursor cursor=getReadableDatabase().rawQuery(
				"SELECT a.id,a.title,substr(a.body,1,320),COUNT(s.idx),"
				+"COALESCE(SUM(CASE WHEN length(trim(s.zh,char(9)||char(10)||char(11)||char(12)||char(13)||' '))>0 THEN 1 ELSE 0 END),0) "
				+"FROM article a LEFT JOIN sentence s ON s.article=a.id "
				+"GROUP BY a.id ORDER BY a.created DESC,a.id DESC",null)) {
			while (cursor.moveToNext()) rows.add(new LibraryRow(
				cursor.getString(0),cursor.getString(1),
				cursor.getString(2).replaceAll("\\s+"," ").trim(),
				cursor.getInt(3)));
		}
		return rows;
	}

	public static String normalizedWord(String word) {
		// Trims, turns curly apostrophes into straight ones and lowercases with a fixed locale.
		// Three exact capitalised words keep their case, so " Don’t " becomes "don't" while "A"
		// stays "A".
		word=word.trim().replace('\u2019','\'');
		if (word.equals("A")||word.equals("Bill")||word.equals("Pat")) return word;
		return word.toLowerCase(Locale.US);
	}

	public static SavedWord readSavedWord(Cursor cursor) {
		// Columns must come in the order id, word, sentence, article_id, article_title, content,
		// created, normalized, as every query in this class selects them.
		String displayedWord=cursor.getString(1);
		String normalized=cursor.getString(7);
		String content=cursor.getString(5);
		// A row shown as "A" but normalized to "a" is displayed in lowercase when its content is
		// JSON that passes the EchoUi dictionary check and has headword a; invalid JSON keeps the
		// stored spelling.
		if (displayedWord.equals("A")&&normalized.equals("a")) {
			try {
				JSONObject data=new JSONObject(content);
				if (EchoUi.isLocalOxford(data)&&data.optString("headword").equals("a"))
					displayedWord="a";
			} catch (JSONException ignored) {
			}
		}
		return new SavedWord(cursor.getLong(0),displayedWord,cursor.getString(2),
			cursor.getString(3),cursor.getString(4),content,normalized);
	}

	public static void fillSavedWord(SQLiteDatabase db,String word,String content) {
		// Null or empty content does nothing. Otherwise only rows for the word's normalized form
		// whose content is blank after trimming receive it, so existing content is never
		// overwritten.
		if (content == null || content.isEmpty()) return;
		ContentValues row = new ContentValues(); row.put("content",content);
		db.update("saved_word",row,
			"normalized=? AND length(trim(content))=0",new String[]{normalizedWord(word)});
	}

	public static boolean legacyDictionary(String content) {
		// Reads the nested data object when present, else the top level. Flags content whose
		// source or phoneticSource equals one listed value, or that has basicDictionary true with
		// any dataSource but one exact value. Text that does not parse as a JSON object is not
		// flagged.
		try {
			JSONObject object = new JSONObject(content);
			JSONObject data = object.optJSONObject("data");
			if (data != null) object = data;
			if (object.optString("source").equals("ECDICT")
					|| object.optString("phoneticSource").equals("ECDICT")) return true;
			return object.optBoolean("basicDictionary")
				&& !"eudic-apk-26.10.0".equals(object.optString("dataSource"));
		} catch (JSONException ignored) { return false; }
	}

	public static String sourcedContent(String word,String sentence,String content) {
		// Null or empty content is returned as is; content that already has _lookup or passes
		// either EchoUi dictionary check is returned unchanged, and a JSONException anywhere also
		// returns the original text.
		if (content == null || content.isEmpty()) return content;
		try {
			JSONObject data = EchoUi.object(content);
			if (data.has("_lookup") || EchoUi.isEchoDictionary(data)
					|| EchoUi.isOwnDictionary(data)) return content;
			EchoUi.supported(data);
			return WordLookupCache.sourced(data,word,sentence).toString();
		} catch (JSONException ignored) {
			return content;
		}
	}

	public ArrayList<JSONObject> books() {
		ArrayList<JSONObject> books = new ArrayList<>();
		// Every installed book's metadata ordered by id; rows whose meta is not valid JSON are
		// skipped.
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT meta FROM books ORDER BY id",null)) {
			while (cursor.moveToNext()) try { books.add(new JSONObject(cursor.getString(0))); } catch (JSONException ignored) {}
		}
		return books;
	}

	public static String entryKey(String dictionary,String word) {
		// One listed book id and ids with a listed prefix key words through EchoUi.word, other
		// books through normalizedWord; mastered builds its progress key here.
		return dictionary.equals("cet4_eudic") || dictionary.startsWith("eudic_")
			? EchoUi.word(word) : normalizedWord(word);
	}

	public static void writeIndex(SQLiteDatabase db,JSONObject book,JSONArray index) throws JSONException {
		// The book is checked before any row changes: contentKind must be word-index and the index
		// length must equal wordCount. All entries for the book are then replaced, each storing
		// its position and a small JSON of word and unit. Stale progress is pruned, and the books
		// row is inserted or replaced with the new version and meta.
		if (!"word-index".equals(book.getString("contentKind"))
				|| index.length()!=book.getInt("wordCount")) throw new JSONException("词表索引不完整");
		String id = book.getString("id");
		db.delete("entries","book=?",new String[]{id});
		HashSet<String> seen=new HashSet<>();
		try (SQLiteStatement insert = db.compileStatement("INSERT INTO entries(book,word,position,content) VALUES(?,?,?,?)")) {
			for (int position = 0; position < index.length(); position++) {
				JSONObject item = index.getJSONObject(position);
				String word=item.getString("word");
				// A repeated word throws partway through the inserts, so the caller's transaction
				// must roll back to keep the old entries.
				if (!seen.add(word)) throw new JSONException("词表包含重复单词");
				insert.bindString(1,id); insert.bindString(2,word); insert.bindLong(3,position);
				insert.bindString(4,new JSONObject().put("word",word).put("unit",item.getInt("unit")).toString());
				insert.executeInsert();
			}
		}
		// Runs after the new entries exist, so only progress for words missing from the new index
		// is removed.
		db.execSQL("DELETE FROM progress WHERE book=? AND NOT EXISTS(SELECT 1 FROM entries e WHERE e.book=progress.book AND e.word=progress.word)",new Object[]{id});
		ContentValues row = new ContentValues();
		row.put("id",id); row.put("version",book.getString("version")); row.put("meta",book.toString());
		db.insertWithOnConflict("books",null,row,SQLiteDatabase.CONFLICT_REPLACE);
	}
}

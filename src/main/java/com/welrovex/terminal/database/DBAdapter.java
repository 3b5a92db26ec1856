/*
 * Stores realty objects, saved searches and a street directory in one SQLite database managed
 * through an SQLiteOpenHelper, and offers typed reads and writes over it. A caller builds the
 * adapter, calls open to get the db handle, uses the query methods, then calls close. Every data
 * method reads the db field, so open has to come first. Objects are keyed by the pair of server id
 * and type, and a flag column marks favourites. Bulk street loads run between startMultiInserting
 * and endMultiInserting, which wrap one transaction. The helper creates the version 3 schema and
 * migrates older files one step at a time.
 */
package com.welrovex.terminal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.welrovex.terminal.holder.Cartage;
import com.welrovex.terminal.holder.Id;
import com.welrovex.terminal.holder.RealtyObject;
import com.welrovex.terminal.util.Easy;
import com.welrovex.terminal.util.Registry;
import com.welrovex.terminal.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DBAdapter {

    private static final String DATABASE_NAME = "realty.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version; onUpgrade
     * only has steps that start from versions 1 and 2.
     */
    private static final int VERSION = 3;

    /* Параметры о базе недвижимости */
    private static final String T_OBJECTS = "objects";
    /**
     * Only the version 1 migration reads this table, taking favourite ids from it before dropping
     * it.
     */
    @Deprecated
    private static final String T_FAVORITES = "favorites";
    private static final String T_SEARCH = "search_history";
    private static final String T_STREETS = "streets";

    /**
     * Column of the version 1 objects table; it is read only during migration, where
     * RealtyObject.migrate parses its value.
     */
    @Deprecated
    private static final String C_SERIALIZED = "object";
    private static final String C_ID = "_id";
    private static final String C_SERVER_ID = "id";
    private static final String C_TYPE = "type";
    private static final String C_SERIALIZED_SHORT = "serial_short";
    private static final String C_SERIALIZED_FULL = "serial_full";
    private static final String C_IS_FAVORITE = "is_favorite";
    @Deprecated
    private static final String C_TOUCH = "touch";
    /**
     * Column of the old favorites table that holds the server ids of favourite objects; the
     * migration matches it against C_SERVER_ID.
     */
    @Deprecated
    private static final String C_FAVORITE_ID_OLD = "photo_id";

    private static final String INDEX_OBJECT_ID = "index_object_id";
    private static final String INDEX_OBJECT_TYPE = "index_object_type";

    /* Параметры запросов */
    private static final String C_SEARCH_STRING = "serialized";
    private static final String C_SEARCH_DESCRIPTION = "description";
    private static final String C_QUERY_PARAMS = "query";
    private static final String C_NAME = "name";
    private static final String C_RESULT_NUMBER = "result_number";
    private static final String C_CATEGORY = "category";
    private static final String C_FAVORITE_QUERY = "favorite_query";

    /* Параметры об улицах */
    private static final String C_STREET_ID = "id";
    private static final String C_CLUSTER = "cluster";

    /**
     * Set by open, and by onUpgrade while the helper is still opening; null before either runs.
     */
    private SQLiteDatabase db;
    private DbCreator dbHelper;

    public DBAdapter(Context context) {
        dbHelper = new DbCreator(context, DATABASE_NAME, null, VERSION);
    }

    public void open() {
        try {
            // getWritableDatabase may throw SQLiteException; the fallback then asks for a
            // read-only handle, so write methods can still fail after open returns.
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            db = dbHelper.getReadableDatabase();
        }
    }

    public void close() {
        try {
            // Does nothing when open was never called; errors from closing are only logged.
            if (db != null)
                db.close();
        } catch (Exception e) {
            Easy.logE("Database error:", e.toString());
        }
    }

    /**
     * Достаем избранные объекты
     *
     * @return Множество избранных объектов, представленное в виде
     * множества идентификаторов {@link com.welrovex.terminal.holder.Id}
     */
    public Set<Id> getFavorites() {
        String[] outFields = {C_SERVER_ID, C_TYPE};
        String whereClause = C_IS_FAVORITE + " = 1";
        // Reads only the two key columns, so the large JSON columns are not loaded; each row
        // becomes an Id of server id and type.
        Cursor c = db.query(T_OBJECTS, outFields, whereClause, null, null, null, null);
        Set<Id> result = new HashSet<>(c.getCount());
        int idColumn = c.getColumnIndex(C_SERVER_ID);
        int typeColumn = c.getColumnIndex(C_TYPE);
        while (c.moveToNext())
            result.add(new Id(c.getString(idColumn), c.getString(typeColumn)));
        c.close();

        return result;
    }

    /**
     * Полностью достаем все избранные объекты
     *
     * @return Список избранных объектов
     * Объекты не содержат данные об изображении
     */
    public List<RealtyObject> getFavoriteObjects() {
        String where = C_IS_FAVORITE + " = 1";
        // Passing null for the columns fetches every column of the favourite rows.
        Cursor c = db.query(T_OBJECTS, null, where, null, null, null, null);
        List<RealtyObject> result = new ArrayList<>(c.getCount());
        String serialized;
        int shortColumn = c.getColumnIndex(C_SERIALIZED_SHORT);
        int fullColumn = c.getColumnIndex(C_SERIALIZED_FULL);
        while (c.moveToNext()) {
            // A row whose stored JSON does not parse is left out of the result instead of failing
            // the whole read.
            try {
                RealtyObject object = new RealtyObject();
                // Short and then full JSON are applied, each only when its column is not NULL, so
                // an object saved with only list data has only short fields.
                serialized = c.getString(shortColumn);
                if (serialized != null)
                    object.initialiseShort(new JSONObject(serialized));
                serialized = c.getString(fullColumn);
                if (serialized != null)
                    object.initialiseFull(new JSONObject(serialized));
                object.banner = null;
                result.add(object);
            } catch (JSONException ignored) {
            }
        }
        c.close();

        return result;
    }

    /**
     * Replacing on the UNIQUE(id, type) conflict deletes the old row and inserts a new one. The
     * favourite mark of the old row is read first and put into the new one, so it is kept. Absent
     * short or full JSON is stored as NULL, not kept from the old row.
     */
    public long insertOrUpdateObject(RealtyObject obj) {
        ContentValues cv = new ContentValues();
        cv.put(C_SERVER_ID, obj.id.getId());
        cv.put(C_TYPE, obj.id.getBase());
        if (obj.sourceShort != null)
            cv.put(C_SERIALIZED_SHORT, obj.sourceShort.toString());
        if (obj.sourceFull != null)
            cv.put(C_SERIALIZED_FULL, obj.sourceFull.toString());
        // Because of UNIQUE(id, type) the count is 0 or 1, so it serves directly as the flag
        // value: an existing favourite row yields 1 and a new object yields 0.
        cv.put(C_IS_FAVORITE, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " + T_OBJECTS + " WHERE " + C_SERVER_ID + " = ? AND "
                + C_TYPE + " = ? AND " + C_IS_FAVORITE + " = 1", new String[]{obj.id.getId(), obj.id.getBase()}));
        // Returns the new rowid, or -1 on failure; since REPLACE deletes and reinserts, the row
        // receives a new _id.
        return db.insertWithOnConflict(T_OBJECTS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Перед вставкой объектов необходимо использовать этот метод
     */
    public void startMultiInserting() {
        db.execSQL("PRAGMA synchronous = OFF; PRAGMA journal_mode = OFF;");
        // The transaction opened here stays open until endMultiInserting or the caller's own
        // endTransaction; both street loaders rely on this pairing.
        db.beginTransaction();
    }

    /**
     * Завершающий метод
     */
    public void endMultiInserting() {
        // Marking success before ending the transaction is what makes the batch commit; the
        // following statement asks for the normal sync and journal settings again.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.execSQL("PRAGMA synchronous = NORMAL; PRAGMA journal_mode = DELETE;");
    }

    public void setFavorite(Id id) {
        // Stub ids are rejected with an error log and no update.
        if (id.isStub()) {
            Easy.logE("Try to set favorite object with stub id");
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(C_IS_FAVORITE, 1);
        // The id is written unquoted and the type in double quotes; SQLite reads a double-quoted
        // token that matches no column as a string literal.
        String whereClause = C_SERVER_ID + " = " + id.getId() + " AND " + C_TYPE + " = \"" + id.getBase() + "\"";
        // Only an existing row can be flagged: if the object was never inserted, i is 0 and no
        // favourite is recorded.
        int i = db.update(T_OBJECTS, cv, whereClause, null);

        Easy.logD("Результат добавления избранного #" + id + ":" + i);
    }

    public void setNotFavorite(Id id) {
        if (id.isStub()) {
            Easy.logE("Try to set not favorite object with stub id");
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(C_IS_FAVORITE, 0);
        String whereClause = C_SERVER_ID + " = " + id.getId() + " AND " + C_TYPE + " = \"" + id.getBase() + "\"";
        // Clearing the flag keeps the row, but cleanDB later deletes every row whose flag is 0.
        int i = db.update(T_OBJECTS, cv, whereClause, null);

        Easy.logD("Результат удаления избранного #" + id + ":" + i);
    }

    /**
     * Each input line has the form id#cluster#name, e.g. "12#3#Central" binds id 12, cluster 3 and
     * name Central.
     */
    public void initializeStreetsFromRaw(InputStream is) throws IOException {
        Easy.start();
        // INSERT OR IGNORE keeps a street already stored under the same id, so loading the same
        // file twice adds nothing.
        SQLiteStatement insertStreet = db.compileStatement("INSERT OR IGNORE INTO " + T_STREETS + " ( " + C_STREET_ID + ", " + C_CLUSTER + ", " + C_NAME + " ) VALUES ( ? , ? , ? );");
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        try {
            startMultiInserting();
            while ((line = br.readLine()) != null) {
                // A line with fewer than three parts throws ArrayIndexOutOfBoundsException, which
                // the catch below turns into a rolled-back load.
                String[] parts = line.split("#");
                insertStreet.bindString(1, parts[0]);
                insertStreet.bindString(2, parts[1]);
                insertStreet.bindString(3, parts[2]);
                insertStreet.execute();
            }
            endMultiInserting();
        } catch (Exception e) {
            // Ends the transaction without marking success, so the streets inserted so far in this
            // load are discarded.
            db.endTransaction();
            Easy.logE("Initialise streets error:", e.toString());
        }
        Easy.finish("Инициализация базы улиц: ");
        printStreetsNumber();
    }

    private void printStreetsNumber() {
        // The count runs only when the check_streets registry flag is on; count(*) gives one row
        // holding the number.
        if (Registry.optB("check_streets")) {
            Cursor c = db.rawQuery("select count(*) from " + T_STREETS + ";", null);
            c.moveToFirst();
            Easy.logD("Количество улиц: ", c.getInt(0));
        }
    }

    public boolean updateStreets(String[] results) {
        SQLiteStatement insert;
        String[] parts;
        boolean res = true;

        // INSERT OR REPLACE lets a later line with the same id overwrite an earlier one in the
        // same batch.
        insert = db.compileStatement("INSERT OR REPLACE INTO " + T_STREETS + " ( " + C_STREET_ID + ", " + C_CLUSTER + ", " + C_NAME + " ) VALUES ( ? , ? , ? );");
        try {
            startMultiInserting();
            // The table is emptied inside the same transaction, so when a line fails the rollback
            // brings the old streets back and the method returns false.
            db.delete(T_STREETS, null, null);
            for (String line : results) {
                parts = line.split("#");
                insert.bindString(1, parts[0]);
                insert.bindString(2, parts[1]);
                insert.bindString(3, parts[2]);
                insert.execute();
            }
            endMultiInserting();
            printStreetsNumber();
        } catch (Exception e) {
            db.endTransaction();
            Easy.logE("Updating streets error:", e.toString());
            res = false;
        }

        return res;
    }

    /**
     * Добавляет введенный запрос в базу для дальнейшего отображения
     * пользователю и быстрого доступа к повторному выполнению
     *
     * @param name        Имя запроса, которое пытается ему дать пользователь
     *                    если null, то вставится время начала запроса человекопонятно
     * @param searchDescr Сериализованные параметры запроса
     * @param description Человекопонятное описание запроса
     * @param results     Количество найденного после последнего выполнения запроса
     * @param query       Параметры запроса
     * @param category    Категория запроса
     */
    public void addSearchString(String name, String searchDescr, String description, int results, String query, String category) {
        if (name == null)
            name = new SimpleDateFormat("d MMMM HH:mm:ss",
                    Utils.RU_SYMBOLS).format(new Date(System.currentTimeMillis()));
        ContentValues cv = new ContentValues();
        cv.put(C_NAME, name);
        cv.put(C_SEARCH_STRING, searchDescr);
        cv.put(C_SEARCH_DESCRIPTION, description);
        cv.put(C_RESULT_NUMBER, results);
        cv.put(C_QUERY_PARAMS, query);
        cv.put(C_CATEGORY, category);
        // insert returns -1 on failure, for example when searchDescr, query or category is null,
        // since those columns are not null; SQLite does not enforce the varchar lengths, so long
        // names are stored whole.
        long id = db.insert(T_SEARCH, null, cv);
        Easy.logD("Insert search item:", id);
    }

    /**
     * @return Список запросов пользователя: сначала избранные,
     * затем остальные, от последнего к первому
     */
    public List<Cartage> getSearchHistory() {
        // Favourite queries (flag 1) sort first, then by _id descending, which puts the newest
        // first because _id autoincrements.
        Cursor c = db.query(T_SEARCH, null, null, null, null, null, C_FAVORITE_QUERY + " DESC, " + C_ID + " DESC");
        List<Cartage> result = new ArrayList<>(c.getCount());
        int nameColumn = c.getColumnIndex(C_NAME);
        int searchStringColumn = c.getColumnIndex(C_SEARCH_STRING);
        int descriptionColumn = c.getColumnIndex(C_SEARCH_DESCRIPTION);
        int resultNumberColumn = c.getColumnIndex(C_RESULT_NUMBER);
        int idColumn = c.getColumnIndex(C_ID);
        int queryColumn = c.getColumnIndex(C_QUERY_PARAMS);
        int categoryColumn = c.getColumnIndex(C_CATEGORY);
        int favoriteColumn = c.getColumnIndex(C_FAVORITE_QUERY);
        while (c.moveToNext()) {
            // The result count is read as a string, and a query counts as favourite only when its
            // stored flag is exactly 1.
            result.add(new Cartage(c.getString(nameColumn), c.getString(searchStringColumn),
                    c.getString(descriptionColumn), c.getString(resultNumberColumn), c.getLong(idColumn),
                    c.getString(queryColumn), c.getString(categoryColumn), c.getInt(favoriteColumn) == 1));
        }
        c.close();
        return result;
    }

    public void editSearchName(Long id, String newName) {
        if (id == null || newName == null)
            return;
        ContentValues cv = new ContentValues(1);
        cv.put(C_NAME, newName);
        String whereClause = C_ID + " = " + id;
        // Since _id is the primary key, at most one row changes; i is 0 when the item was already
        // deleted.
        int i = db.update(T_SEARCH, cv, whereClause, null);
        Easy.logD("Обновлено имя у", i, "запросов");
    }

    public void deleteSearchItem(Long id) {
        if (id == null)
            return;
        String q = C_ID + " = " + id;
        int r = db.delete(T_SEARCH, q, null);
        Easy.logD("Удалено", r, "запросов");
    }

    public void setSearchFavorite(Long id, boolean set) {
        ContentValues cv = new ContentValues(1);
        cv.put(C_FAVORITE_QUERY, set ? 1 : 0);
        // With a null id the clause becomes "_id = null", which matches no row, so nothing
        // changes.
        String whereClause = C_ID + " = " + id;
        int i = db.update(T_SEARCH, cv, whereClause, null);
        Easy.logD("Статус изменён:", i);
    }

    public int removeOldSearchItems(int limitAlive) {
        // Favourite queries are never counted or deleted here; the flag column is not null, so NOT
        // flag = 1 selects exactly the rows with flag 0.
        Cursor c = db.rawQuery("SELECT count(*) FROM " + T_SEARCH + " WHERE NOT " + C_FAVORITE_QUERY + " = 1", null);
        c.moveToFirst();
        // Example: 35 non-favourite queries with limitAlive 30 gives 5 to delete; with 20 queries
        // the result is -10 and nothing is deleted.
        int toDeleteCount = c.getInt(0) - limitAlive;
        int result = 0;
        if (toDeleteCount > 0) {
            // The subquery has no ORDER BY, so which non-favourite rows are removed follows
            // SQLite's scan order.
            String whereClause = C_ID + " in (SELECT " + C_ID + " FROM " + T_SEARCH + " WHERE NOT " + C_FAVORITE_QUERY + " = 1 LIMIT " + toDeleteCount + ")";
            result = db.delete(T_SEARCH, whereClause, null);
        }
        return result;
    }

    /**
     * @return Список улиц, распределенных по кластерам для быстрого
     * определения, в каком районе находится какая улица
     */
    public Map<String, Map<String, String>> getStreets() {
        Map<String, Map<String, String>> streets = new HashMap<>();
        Cursor c = db.query(T_STREETS, null, null, null, null, null, null);
        Easy.logD("Количество улиц:", c.getCount());
        int idColumn = c.getColumnIndex(C_STREET_ID);
        int clusterColumn = c.getColumnIndex(C_CLUSTER);
        int nameColumn = c.getColumnIndex(C_NAME);
        // Rows are grouped by cluster into name-to-id maps; LinkedHashMap keeps each cluster's
        // streets in cursor order, and a name repeated within one cluster keeps the last id.
        while (c.moveToNext()) {
            String clusterId = c.getString(clusterColumn);
            Map<String, String> cluster = streets.get(clusterId);
            if (cluster == null)
                cluster = new LinkedHashMap<>();
            cluster.put(c.getString(nameColumn), c.getString(idColumn));
            // Putting the same map back on each row only has an effect for a cluster's first
            // street, when the map is new.
            streets.put(clusterId, cluster);
        }
        return streets;
    }

    /**
     * @return Категорию поиска, которая встречается в запросах чаще всего
     */
    public String commonSearchCategory() {
        String result = null;
        // Groups saved queries by category and takes the largest group; a tie between categories
        // is settled by SQLite's order.
        Cursor c = db.rawQuery("SELECT " + C_CATEGORY + " FROM (SELECT count(*) AS number, " + C_CATEGORY + " FROM " + T_SEARCH + " GROUP BY " + C_CATEGORY + ") ORDER BY number DESC LIMIT 1", null);
        // With no saved queries the inner grouping is empty, the cursor has no rows, and the
        // method returns null.
        if (c.getCount() != 0) {
            c.moveToFirst();
            result = c.getString(c.getColumnIndex(C_CATEGORY));
            Easy.logD("Наиболее часто ищет:", result);
        }
        return result;
    }

    /**
     * Очищает базу данных от несохраненных объектов
     *
     * @return Количество удаленных объектов
     */
    public int cleanDB() {
        // Only favourites are kept; VACUUM then rebuilds the file to give back freed pages, and
        // SQLite refuses it inside an open transaction.
        int result = db.delete(T_OBJECTS, C_IS_FAVORITE + " = 0", null);
        db.execSQL("VACUUM");
        return result;
    }

    /**
     * @return Сколько в базе есть сохраненных запросов
     * и сохраненных избранных объектов.
     * Возвращает значения в виде экземпляра класса Cartage
     */
    public Cartage getSavedCount() {
        Cursor c = db.rawQuery("select count(*) from " + T_OBJECTS + " where " + C_IS_FAVORITE + " = 1", null);
        // count(*) returns one row, so the fallback to 0 is used only when the cursor is null or
        // empty.
        int favorites = (c != null && c.getCount() != 0) ? (c.moveToFirst() ? c.getInt(0) : 0) : 0;
        c = db.rawQuery("select count(*) from " + T_SEARCH, null);
        int searches = (c != null && c.getCount() != 0) ? (c.moveToFirst() ? c.getInt(0) : 0) : 0;
        return new Cartage(favorites, searches);
    }

    /**
     * Non-static inner class so that onUpgrade can assign the outer adapter's db field.
     */
    private class DbCreator extends SQLiteOpenHelper {

        public DbCreator(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The three tables are created in one transaction, and the indexes are built after it
            // commits.
            try {
                db.beginTransaction();

                createObjectsTable(db);

                // The streets table has no _id column; its unique id column is the key that the OR
                // IGNORE and OR REPLACE street inserts test.
                String params = " ( " + C_SERVER_ID + " integer not null unique, " + C_NAME + " text not null, " + C_CLUSTER + " integer not null " + " ); ";
                db.execSQL("CREATE TABLE " + T_STREETS + params);

                params = " ( " + C_ID + " integer primary key autoincrement, " + C_NAME + " varchar(30) not null, " + C_SEARCH_STRING + " text not null, "
                        + C_SEARCH_DESCRIPTION + " text, " + C_RESULT_NUMBER + " integer not null default 0," + C_QUERY_PARAMS + " text not null, "
                        + C_FAVORITE_QUERY + " integer not null default 0," + C_CATEGORY + " varchar(15) not null " + "); ";
                db.execSQL("CREATE TABLE " + T_SEARCH + params);

                db.setTransactionSuccessful();
                db.endTransaction();
                db.execSQL("CREATE INDEX\"" + INDEX_OBJECT_ID + "\" on " + T_OBJECTS + " (" + C_SERVER_ID + " ASC);");
                db.execSQL("CREATE INDEX\"" + INDEX_OBJECT_TYPE + "\" on " + T_OBJECTS + " (" + C_TYPE + " ASC);");
            } catch (Exception e) {
                Easy.logE(e);
                Utils.reportError("android.database", "onCreate", Utils.stackTraceToString(e));
            }
        }

        /**
         * Shared by onCreate and the version 1 migration so both give the same layout; UNIQUE(id,
         * type) is the constraint that CONFLICT_REPLACE in insertOrUpdateObject resolves against.
         */
        private void createObjectsTable(SQLiteDatabase db) {
            String params = " (" + C_ID + " integer primary key autoincrement, " + C_SERVER_ID + " integer not null, "
                    + C_TYPE + " varchar(15) not null, "
                    + C_SERIALIZED_SHORT + " text, " + C_SERIALIZED_FULL + " text, "
                    + C_IS_FAVORITE + " integer not null default 0, "
                    + "UNIQUE( " + C_SERVER_ID + ", " + C_TYPE + " ) " + "); ";
            db.execSQL("CREATE TABLE " + T_OBJECTS + params);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (oldVersion == newVersion)
                Easy.logD("Ложное срабатывание onUpgrade");
            else {
                Easy.logD("onUpgrade: old ver=", oldVersion, "new ver=", newVersion);

                // Points the adapter at the helper's handle during the upgrade, because
                // getWritableDatabase has not yet returned it to open.
                DBAdapter.this.db = db;
                // Steps run in order: a version 1 file goes through this block, sets oldVersion to
                // 2, and then also gets the version 2 step below.
                if (oldVersion == 1) {
                    // Для миграции на новую версию

                    List<RealtyObject> doable;
                    try {
                        // Selects the object rows whose id appears in the old favorites table;
                        // only these are migrated, and all other cached objects are dropped with
                        // the old table.
                        String q = C_SERVER_ID + " IN( SELECT " + C_FAVORITE_ID_OLD + " FROM " + T_FAVORITES + " )";
                        Cursor c = db.query(T_OBJECTS, null, q, null, null, null, null);
                        Easy.logD("Запрошено избранных:", c.getCount());
                        doable = new ArrayList<>(c.getCount());
                        int serializedColumn = c.getColumnIndex(C_SERIALIZED);
                        while (c.moveToNext()) {
                            RealtyObject object = new RealtyObject();
                            // Rows that migrate rejects are left out of the new table.
                            if (object.migrate(c.getString(serializedColumn)))
                                doable.add(object);
                        }
                    } catch (Exception e) {
                        // If reading the old tables fails, the upgrade still goes on with no
                        // favourites and recreates an empty objects table.
                        doable = Collections.emptyList();
                        Easy.logE(e);
                        Utils.reportError("android.database", "migrate", Utils.stackTraceToString(e));
                    }

                    // Удаление старых таблиц и индексов
                    db.beginTransaction();
                    db.execSQL("DROP INDEX IF EXISTS " + INDEX_OBJECT_ID);
                    db.execSQL("DROP INDEX IF EXISTS " + INDEX_OBJECT_TYPE);
                    db.execSQL("DROP TABLE IF EXISTS " + T_OBJECTS);
                    db.execSQL("DROP TABLE IF EXISTS " + T_FAVORITES);

                    // Создание таблицы с новыми параметрами
                    createObjectsTable(db);

                    // Заполнение таблицы после миграции
                    for (RealtyObject obj : doable) {
                        ContentValues cv = new ContentValues();
                        cv.put(C_SERVER_ID, obj.id.getId());
                        cv.put(C_TYPE, obj.id.getBase());
                        if (obj.sourceShort != null)
                            cv.put(C_SERIALIZED_SHORT, obj.sourceShort.toString());
                        if (obj.sourceFull != null)
                            cv.put(C_SERIALIZED_FULL, obj.sourceFull.toString());
                        // Every migrated row is marked favourite, since only favourites were
                        // selected above.
                        cv.put(C_IS_FAVORITE, 1);
                        long id = db.insert(T_OBJECTS, "", cv);
                        Easy.logD("Inserting object, id:", id);
                    }

                    db.setTransactionSuccessful();
                    db.endTransaction();

                    db.execSQL("CREATE INDEX\"" + INDEX_OBJECT_ID + "\" ON " + T_OBJECTS + " (" + C_SERVER_ID + " ASC);");
                    db.execSQL("CREATE INDEX\"" + INDEX_OBJECT_TYPE + "\" ON " + T_OBJECTS + " (" + C_TYPE + " ASC);");
                    oldVersion = 2;
                }
                if (oldVersion == 2) {
                    // Adds the favourite flag for saved queries; existing rows get 0 from the
                    // column default.
                    String query = "ALTER TABLE " + T_SEARCH + " ADD COLUMN " + C_FAVORITE_QUERY + " integer not null default 0;";
                    db.execSQL(query);
                }
            }
        }
    }
}

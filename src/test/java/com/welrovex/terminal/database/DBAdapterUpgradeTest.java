/*
 * Plants an SQLite file with the version-1 schema and rows, then opens it through DBAdapter so its
 * upgrade runs. The favourites read back must carry summary rows built from the old JSON
 * attributes. Area gets its unit, floor is joined with total floors, and the price is shown in
 * millions or with its own unit text. Address parts are joined, the station gets a prefix, and the
 * first photo comes from the "0" image's path-medium. Objects not marked favourite are not
 * returned.
 */
package com.welrovex.terminal.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.welrovex.terminal.holder.Id;
import com.welrovex.terminal.holder.RealtyObject;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A version-1 database (favourites kept apart, objects as one old JSON each) is upgraded on first open: the
 * favourites are migrated through AttributesOrder into short sources, the rest dropped.
 * The plain Application keeps EMLSApp from creating the current database before the old one is planted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBAdapterUpgradeTest {

    /** Plants a version-1 database holding these objects, the first `favourites` of them marked favourite, and opens it. */
    private static List<RealtyObject> upgradedFavourites(int favourites, JSONObject... objects) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The path DBAdapter opens, since both use the name "realty.db".
        File file = app.getDatabasePath("realty.db");
        // The databases directory may not exist yet on a fresh application, and
        // openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Old schema: each object row stores its whole JSON in "object", and favourites live in
        // their own table keyed by id.
        old.execSQL("CREATE TABLE objects (_id integer primary key autoincrement, id integer not null, type varchar(15) not null, object text, touch integer)");
        old.execSQL("CREATE TABLE favorites (photo_id integer not null)");
        old.execSQL("CREATE TABLE search_history (_id integer primary key autoincrement, name varchar(30) not null, serialized text not null, "
                + "description text, result_number integer not null default 0, query text not null, category varchar(15) not null)");
        for (int i = 0; i < objects.length; i++) {
            // getInt accepts the numeric string "101"; the full JSON text goes into the "object"
            // column.
            old.execSQL("INSERT INTO objects (id, type, object) VALUES (?, ?, ?)",
                    new Object[]{objects[i].getInt("id"), objects[i].getString("str_id_type"), objects[i].toString()});
            // Only the first `favourites` objects get a favourites row; the rest should be dropped
            // by the upgrade.
            if (i < favourites)
                old.execSQL("INSERT INTO favorites (photo_id) VALUES (?)", new Object[]{objects[i].getInt("id")});
        }
        // Version 1 on the file makes DBAdapter see an older database on open and run its upgrade.
        old.setVersion(1);
        // Closed before DBAdapter opens the same file.
        old.close();

        DBAdapter db = new DBAdapter(app);
        db.open();
        List<RealtyObject> upgraded = db.getFavoriteObjects();
        db.close();
        return upgraded;
    }

    @Test
    public void version1FavouritesComeBackWithSummaryRowsBuiltFromTheirOldAttributes() throws Exception {
        // Worked case: all-space 54 gives "54 кв.м.", floor 3 of 9 gives "3/9", and price 2500
        // gives "2.5 млн.р.", which is 2500 / 1000.
        JSONObject flat = new JSONObject().put("id", "101").put("str_id_type", "flats").put("category", "Квартира")
                .put("all-space", "54").put("floor", "3").put("floors-total", "9").put("price", "2500")
                .put("region", "Ленинградская обл.").put("address", "ул. Мира, 5").put("station", "Девяткино")
                .put("latitude", "60.05").put("longitude", "30.44")
                .put("0", new JSONObject().put("image", new JSONObject().put("path-medium", "http://127.0.0.1/p101.jpg")));
        // Not in the favourites table, so it must not come back.
        JSONObject notFavourite = new JSONObject().put("id", "102").put("str_id_type", "flats");
        List<RealtyObject> favourites = upgradedFavourites(1, flat, notFavourite);

        assertEquals(1, favourites.size());
        RealtyObject o = favourites.get(0);
        // Id compares the id string together with the type.
        assertEquals(new Id("101", "flats"), o.id);
        assertEquals("54 кв.м.", o.attributesShort.get("ОБЩ. ПЛОЩАДЬ"));
        assertEquals("3/9", o.attributesShort.get("ЭТАЖ/ЭТАЖНОСТЬ"));
        assertEquals("2.5 млн.р.", o.attributesShort.get("ЦЕНА"));
        // The missing locality leaves its group out.
        assertEquals("Ленинградская обл., ул. Мира, 5", o.attributesShort.get("_address"));
        assertEquals("ж/д станция Девяткино", o.attributesShort.get("_station"));
        assertEquals("http://127.0.0.1/p101.jpg", o.photos.get(0));
    }

    /** A dollar in a price or its unit is text: it reaches the summary row as it is. */
    @Test
    public void version1PricesInDollarsKeepTheirUnit() throws Exception {
        // The villa's deal type is put in brackets before the price, and its "$" unit is kept as
        // is.
        JSONObject villa = new JSONObject().put("id", "201").put("str_id_type", "foreign").put("category", "Вилла")
                .put("type", "продажа").put("price", "350000").put("price-unit", "$");
        // With no plain price, the rent price and its unit text make the row.
        JSONObject office = new JSONObject().put("id", "202").put("str_id_type", "commercial").put("category", "Офис")
                .put("price-rent", "1200").put("price-rent-unit", "$/кв.м в год");
        List<RealtyObject> favourites = upgradedFavourites(2, villa, office);

        assertEquals(2, favourites.size());
        // The check picks its expectation by id, so it does not depend on the order of the
        // returned rows.
        for (RealtyObject o : favourites)
            assertEquals("201".equals(o.id.getId()) ? "(продажа) 350000 $" : "1200 $/кв.м в год", o.attributesShort.get("ЦЕНА"));
    }
}

/*
 * Stores sticker categories and their image links in a local SQLite database with two tables, cats
 * and links, which are related only through a shared code column. Category reads fill each
 * Category with its links through getLinksByCode. Category writes save the cats row first, then
 * delete every link under the category's code and re-insert the category's current links.
 * getInstance hands out one shared helper built on the application context. deleteCategory removes
 * only cats rows, so links rows for a code go away only through deleteLinks.
 */
package com.mellalio.android.sticker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mellalio.android.sticker.models.Category;
import com.mellalio.android.sticker.models.CategoryImage;

import java.util.ArrayList;
import java.util.List;

public class StickerDatabase extends SQLiteOpenHelper {

    /**
     * Shared helper, created lazily by getInstance and then kept for the life of the process.
     */
    private static StickerDatabase instance = null;

    public StickerDatabase(Context context) {
        super(context, "stickerManager", null, 1);
    }

    /**
     * The application context is used so that the long-lived instance does not hold on to the
     * calling activity.
     */
    public static StickerDatabase getInstance(Context context) {
        if (instance == null)
            instance = new StickerDatabase(context.getApplicationContext());

        return instance;
    }

    /**
     * No id is supplied, so SQLite assigns a new one; with no unique column besides id, the same
     * code and url pair is stored again on each call, and the returned value is the new row id.
     */
    public long insertLink(CategoryImage categoryImage) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("code", categoryImage.getCode());
        values.put("url", categoryImage.getUrl());

        return db.insertWithOnConflict("links", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * The code must exist in cats: moveToFirst's result is not checked, so with no matching row
     * the reads below throw. With several rows for one code, the first returned row is used.
     */
    public Category getCategory(String code) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query("cats", new String[]{"id", "en_name", "fa_name", "type",
                        "code", "is_bought", "last_update"}, "code=?", new String[]{String.valueOf(code)}, null, null, null,
                null);
        if (cursor != null)
            cursor.moveToFirst();

        Category category = new Category();
        // Columns are read by their position in the projection above, so this order must match
        // that array.
        category.setId(Integer.parseInt(cursor.getString(0)));
        category.setEnName(cursor.getString(1));
        category.setFaName(cursor.getString(2));
        category.setType(cursor.getString(3));
        category.setCode(cursor.getString(4));
        // ContentValues stores a boolean as 1 or 0, so any positive value reads back as bought.
        category.setBought(cursor.getInt(5) > 0);
        category.setLastUpdate(cursor.getString(6));
        // Runs a second query on the links table for this category's code.
        category.setLinks(getLinksByCode(category.getCode()));

        cursor.close();

        return category;
    }

    /**
     * Issues one links query per category row, so N categories cost N + 1 queries. The result is
     * an empty list when cats has no rows.
     */
    public ArrayList<Category> getAllCategories() {
        ArrayList<Category> categoryArrayList = new ArrayList<>();

        String selectQuery = "SELECT  * FROM cats";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Category category = new Category();
                category.setId(cursor.getInt(cursor.getColumnIndex("id")));
                category.setEnName(cursor.getString(cursor.getColumnIndex("en_name")));
                category.setFaName(cursor.getString(cursor.getColumnIndex("fa_name")));
                category.setType(cursor.getString(cursor.getColumnIndex("type")));
                category.setCode(cursor.getString(cursor.getColumnIndex("code")));
                category.setBought(cursor.getInt(cursor.getColumnIndex("is_bought")) > 0);
                category.setLastUpdate(cursor.getString(cursor.getColumnIndex("last_update")));
                category.setLinks(getLinksByCode(category.getCode()));

                categoryArrayList.add(category);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return categoryArrayList;
    }

    /**
     * Example: local codes a, b, c with remote codes a, c deletes b and returns [b]; an empty
     * remote list deletes every local category.
     */
    public List<String> removeMissingCategories(List<String> remoteCodes) {
        List<String> localCodes = new ArrayList<>();
        List<String> deletedCategories = new ArrayList<>();

        String selectQuery = "SELECT  * FROM cats";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                localCodes.add(cursor.getString(cursor.getColumnIndex("code")));

            } while (cursor.moveToNext());
        }

        // Codes are matched with List.contains, which uses equals and is case-sensitive.
        for (String code : localCodes) {
            if (!remoteCodes.contains(code)) {
                deleteCategory(code);
                deletedCategories.add(code);
            }
        }

        cursor.close();
        return deletedCategories;
    }

    /**
     * No id is supplied and code has no unique constraint, so this insert adds a new cats row on
     * every call, even when the code is already present.
     */
    public void insertCategory(Category category) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("en_name", category.getEnName());
        values.put("fa_name", category.getFaName());
        values.put("type", category.getType());
        values.put("code", category.getCode());
        values.put("is_bought", category.isBought());
        values.put("last_update", category.getLastUpdate());

        // insert row
        db.insertWithOnConflict("cats", null, values, SQLiteDatabase.CONFLICT_IGNORE);

        // Clearing the links first makes the stored links match category.getLinks() exactly,
        // rather than piling up repeated rows.
        deleteLinks(category.getCode());

        for (CategoryImage i : category.getLinks()) {
            insertLink(i);
        }
    }

    /**
     * Needs the category to exist and to have a non-null last_update; otherwise getCategory or
     * equals throws. Example: a stored "5" and a new "6" returns true.
     */
    public boolean hasDifferentLastUpdate(String newLastUpdate, String code) {
        String oldLastUpdate = getCategory(code).getLastUpdate();

        return !oldLastUpdate.equals(newLastUpdate);
    }

    /**
     * Returns true when no row matches. Example: isValueAbsent("cats", "code", "x") is true until
     * a category with code x is stored. The value is passed as a bound argument.
     */
    public boolean isValueAbsent(String tableName, String columnName, String value) {
        SQLiteDatabase db = this.getWritableDatabase();

        // table and column names cannot be bound, so they are quoted as identifiers
        String query = "select * from \"" + tableName.replace("\"", "\"\"") + "\" where \""
                + columnName.replace("\"", "\"\"") + "\"=?";
        Cursor cursor = db.rawQuery(query, new String[]{value});

        int count = cursor.getCount();
        cursor.close();

        return count <= 0;
    }

    /**
     * Returns an empty list when no link has this code.
     */
    public ArrayList<CategoryImage> getLinksByCode(String code) {
        ArrayList<CategoryImage> links = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("select * from links where code=?", new String[]{code});

        if (cursor.moveToFirst()) {
            do {
                CategoryImage link = new CategoryImage();

                link.setId(cursor.getInt(cursor.getColumnIndex("id")));
                link.setCode(cursor.getString(cursor.getColumnIndex("code")));
                link.setUrl(cursor.getString(cursor.getColumnIndex("url")));

                links.add(link);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return links;
    }

    /**
     * The null where clause updates every row in cats.
     */
    public void markAllBought() {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("is_bought", true);

        // updating row
        db.update("cats", values, null, null);
    }

    /**
     * The row is matched by id, so the category must carry the id it was read with. Its links are
     * replaced under its current code.
     */
    public void updateCategory(Category category) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("id", category.getId());
        values.put("en_name", category.getEnName());
        values.put("fa_name", category.getFaName());
        values.put("type", category.getType());
        values.put("code", category.getCode());
        values.put("is_bought", category.isBought());
        values.put("last_update", category.getLastUpdate());

        // updating row
        db.update("cats", values, "id = ?",
                new String[]{String.valueOf(category.getId())});

        deleteLinks(category.getCode());

        for (CategoryImage i : category.getLinks()) {
            insertLink(i);
        }
    }

    public void deleteCategory(String code) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("cats", "code = ?", new String[]{String.valueOf(code)});
    }

    public void deleteLinks(String code) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("links", "code = ?", new String[]{String.valueOf(code)});
    }

    /**
     * Runs only when the database file is first created. The code column has no index or unique
     * constraint.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_CATS_TABLE = "CREATE TABLE cats(" +
                "id INTEGER PRIMARY KEY," +
                "en_name TEXT," +
                "fa_name TEXT," +
                "type TEXT," +
                "code TEXT," +
                "is_bought BOOLEAN," +
                "last_update TEXT)";

        String CREATE_LINKS_TABLE = "CREATE TABLE links(" +
                "id INTEGER PRIMARY KEY," +
                "url TEXT," +
                "code TEXT)";

        db.execSQL(CREATE_CATS_TABLE);
        db.execSQL(CREATE_LINKS_TABLE);
    }

    /**
     * Drops both tables and recreates them, so every stored category and link is lost whenever the
     * version passed to the constructor goes up.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS cats");
        db.execSQL("DROP TABLE IF EXISTS links");

        String CREATE_CATS_TABLE = "CREATE TABLE cats(" +
                "id INTEGER PRIMARY KEY," +
                "en_name TEXT," +
                "fa_name TEXT," +
                "type TEXT," +
                "code TEXT," +
                "is_bought BOOLEAN," +
                "last_update TEXT)";

        String CREATE_LINKS_TABLE = "CREATE TABLE links(" +
                "id INTEGER PRIMARY KEY," +
                "url TEXT," +
                "code TEXT)";

        db.execSQL(CREATE_CATS_TABLE);
        db.execSQL(CREATE_LINKS_TABLE);
    }
}

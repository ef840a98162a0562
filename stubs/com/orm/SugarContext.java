// Stand-in for the missing part of the app's Sugar ORM copy: opens and closes the database podcasts.db
// and keeps, per entity class, the fields stored in its table (the table is made when the class is first used).
package com.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.orm.util.ContextUtil;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SugarContext {

    private static final String DATABASE_NAME = "podcasts.db";

    private static volatile SugarContext instance;

    private final SQLiteOpenHelper helper;
    private final SQLiteDatabase database;
    final Map<Class<?>, List<Field>> tables = new ConcurrentHashMap<>();

    private SugarContext(Context context) {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are created when their class is first used
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        database = helper.getWritableDatabase();
    }

    public static void init(Context context) {
        terminate();
        ContextUtil.init(context);
        instance = new SugarContext(context);
    }

    public static void terminate() {
        SugarContext old = instance;
        instance = null;
        if (old != null) {
            old.helper.close();
        }
        ContextUtil.terminate();
    }

    static SugarContext getSugarContext() {
        SugarContext context = instance;
        if (context == null) {
            throw new IllegalStateException("SugarContext.init has not been called");
        }
        return context;
    }

    SQLiteDatabase getDatabase() {
        return database;
    }
}

// Stand-in for the missing part of the app's Sugar ORM copy: base class of the stored entities. Each
// entity has a table (NamingHelper.toTableName) with an ID column and one column per stored field
// (NamingHelper.toColumnName); fields that are static, transient, @Ignore or of another type are not stored.
package com.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.orm.annotation.Ignore;
import com.orm.helper.NamingHelper;
import com.orm.inflater.field.EntityFieldInflater;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SugarRecord {

    private static final String ID = "ID";
    /**
     * Fields of other types, such as byte[], are skipped here and never stored, while Sugar ORM
     * stores byte[] fields as BLOB columns.
     */
    private static final List<Class<?>> VALUE_TYPES = Arrays.asList(String.class, Date.class,
            boolean.class, Boolean.class, short.class, Short.class, int.class, Integer.class,
            long.class, Long.class, float.class, Float.class, double.class, Double.class);

    private Long id = null;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Inserts the row, or replaces the row with this id when it is set. Returns the row id.
     */
    public long save() {
        ContentValues values = new ContentValues();
        if (id != null) {
            values.put(ID, id);
        }
        try {
            for (Field field : fields(getClass())) {
                String column = NamingHelper.toColumnName(field);
                Object value = field.get(this);
                if (value instanceof SugarRecord) {
                    value = ((SugarRecord) value).getId();
                }
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1L : 0L);
                } else if (value instanceof Date) {
                    values.put(column, ((Date) value).getTime());
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else if (value instanceof Enum) {
                    values.put(column, ((Enum<?>) value).name());
                } else {
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        id = database().insertWithOnConflict(NamingHelper.toTableName(getClass()), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return id;
    }

    public boolean delete() {
        if (id == null) {
            return false;
        }
        fields(getClass());
        return database().delete(NamingHelper.toTableName(getClass()), ID + " = ?",
                new String[]{String.valueOf(id)}) > 0;
    }

    public static <T> List<T> find(Class<T> type, String whereClause, String... whereArgs) {
        return find(type, whereClause, whereArgs, null, null, null);
    }

    public static <T> List<T> find(Class<T> type, String whereClause, String[] whereArgs,
            String groupBy, String orderBy, String limit) {
        List<Field> fields = fields(type);
        List<T> result = new ArrayList<>();
        Cursor cursor = database().query(NamingHelper.toTableName(type), null, whereClause,
                whereArgs, groupBy, null, orderBy, limit);
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T object = constructor.newInstance();
                ((SugarRecord) object).id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
                for (Field field : fields) {
                    inflate(field, cursor, object);
                }
                result.add(object);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    public static <T> List<Long> findIds(Class<T> type, String whereClause, String... whereArgs) {
        return findIds(type, whereClause, whereArgs, null, null, null);
    }

    public static <T> List<Long> findIds(Class<T> type, String whereClause, String[] whereArgs,
            String groupBy, String orderBy, String limit) {
        fields(type);
        List<Long> ids = new ArrayList<>();
        Cursor cursor = database().query(NamingHelper.toTableName(type), new String[]{ID},
                whereClause, whereArgs, groupBy, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    public static <T> T findById(Class<T> type, Long id) {
        List<T> list = find(type, ID + " = ?", String.valueOf(id));
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T> List<T> listAll(Class<T> type) {
        return find(type, null);
    }

    public static <T> long count(Class<T> type, String whereClause, String... whereArgs) {
        fields(type);
        return DatabaseUtils.queryNumEntries(database(), NamingHelper.toTableName(type),
                whereClause, whereArgs);
    }

    public static <T> int deleteAll(Class<T> type, String whereClause, String... whereArgs) {
        fields(type);
        return database().delete(NamingHelper.toTableName(type), whereClause, whereArgs);
    }

    public static <T> void saveInTx(Collection<T> objects) {
        SQLiteDatabase database = database();
        database.beginTransaction();
        try {
            for (T object : objects) {
                ((SugarRecord) object).save();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private static SQLiteDatabase database() {
        return SugarContext.getSugarContext().getDatabase();
    }

    /**
     * The stored fields of a class, superclass fields first. The first call per class (and per
     * SugarContext.init) creates the table and adds the columns it lacks.
     */
    private static List<Field> fields(Class<?> type) {
        SugarContext context = SugarContext.getSugarContext();
        // Each table is made or widened on the first use of its class after each
        // SugarContext.init, whereas Sugar ORM creates the tables of all its entities when the
        // database is created or upgraded.
        return context.tables.computeIfAbsent(type, t -> createTable(context.getDatabase(), t));
    }

    private static List<Field> createTable(SQLiteDatabase database, Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != SugarRecord.class; c = c.getSuperclass()) {
            int position = 0;
            for (Field field : c.getDeclaredFields()) {
                Class<?> fieldType = field.getType();
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                        || field.isSynthetic() || field.isAnnotationPresent(Ignore.class)
                        || !(VALUE_TYPES.contains(fieldType) || fieldType.isEnum()
                        || SugarRecord.class.isAssignableFrom(fieldType))) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(position++, field);
            }
        }
        String table = NamingHelper.toTableName(type);
        database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> columns = new HashSet<>();
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")).toUpperCase(Locale.ROOT));
            }
        } finally {
            cursor.close();
        }
        for (Field field : fields) {
            String column = NamingHelper.toColumnName(field);
            if (columns.add(column.toUpperCase(Locale.ROOT))) {
                Class<?> fieldType = field.getType();
                String sqlType = fieldType == String.class || fieldType.isEnum() ? "TEXT"
                        : fieldType == float.class || fieldType == Float.class
                        || fieldType == double.class || fieldType == Double.class ? "REAL" : "INTEGER";
                database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + sqlType);
            }
        }
        return fields;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void inflate(Field field, Cursor cursor, Object object)
            throws IllegalAccessException {
        Class<?> type = field.getType();
        if (SugarRecord.class.isAssignableFrom(type)) {
            new EntityFieldInflater(field, cursor, object, type).inflate();
            return;
        }
        int index = cursor.getColumnIndexOrThrow(NamingHelper.toColumnName(field));
        if (cursor.isNull(index)) {
            if (!type.isPrimitive()) {
                field.set(object, null);
            }
            return;
        }
        Object value;
        if (type == String.class) {
            value = cursor.getString(index);
        } else if (type == boolean.class || type == Boolean.class) {
            value = cursor.getLong(index) != 0;
        } else if (type == short.class || type == Short.class) {
            value = cursor.getShort(index);
        } else if (type == int.class || type == Integer.class) {
            value = cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            value = cursor.getLong(index);
        } else if (type == float.class || type == Float.class) {
            value = cursor.getFloat(index);
        } else if (type == double.class || type == Double.class) {
            value = cursor.getDouble(index);
        } else if (type == Date.class) {
            value = new Date(cursor.getLong(index));
        } else {
            value = Enum.valueOf((Class) type, cursor.getString(index));
        }
        field.set(object, value);
    }
}

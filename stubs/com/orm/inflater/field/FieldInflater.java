// Stand-in for the missing part of the app's Sugar ORM copy: base of EntityFieldInflater, which sets one
// field of a loaded object from the current cursor row.
package com.orm.inflater.field;

import android.database.Cursor;

import java.lang.reflect.Field;

public abstract class FieldInflater {

    protected final Field field;
    protected final Cursor cursor;
    protected final Object object;
    protected final Class<?> fieldType;

    public FieldInflater(Field field, Cursor cursor, Object object, Class<?> fieldType) {
        this.field = field;
        this.cursor = cursor;
        this.object = object;
        this.fieldType = fieldType;
    }

    public abstract void inflate();
}

/*
 * Fills one entity-typed field of a loaded object. It reads a foreign id from the cursor column
 * named for the field and loads the referenced record through SugarRecord.findById.
 */
package com.orm.inflater.field;

import android.database.Cursor;
import android.util.Log;

import com.orm.SugarRecord;
import com.orm.helper.NamingHelper;

import java.lang.reflect.Field;

public class EntityFieldInflater extends FieldInflater {

    private static final String LOG_TAG = "EntityFieldInflater";

    public EntityFieldInflater(Field field, Cursor cursor, Object object,
            Class<?> fieldType) {
        super(field, cursor, object, fieldType);
    }

    @Override
    public void inflate() {
        try {
            final long fieldId = cursor.getLong(cursor.getColumnIndex(NamingHelper.toColumnName(field)));
            // An id of zero or less sets the field to null without running a lookup.
            Object value = fieldId > 0 ? SugarRecord.findById(fieldType, Long.valueOf(fieldId)) : null;

            field.set(object, value);
        } catch (IllegalAccessException e) {
            // On an access failure the field keeps its previous value and only a log entry is
            // written.
            Log.e(LOG_TAG, String.format("Error while inflating entity field %s", field), e);
        }
    }
}

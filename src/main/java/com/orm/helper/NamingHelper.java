package com.orm.helper;

import com.orm.annotation.Column;
import com.orm.annotation.Table;

import java.lang.reflect.Field;

public final class NamingHelper {

    private NamingHelper() {
    }

    public static String toColumnName(Field field) {
        if (field.isAnnotationPresent(Column.class)) {
            Column column = field.getAnnotation(Column.class);
            return column.name();
        }
        return NamingHelper.toSQLNameDefault(field.getName());
    }

    public static String toSQLNameDefault(final String javaName) {
        if (javaName.equalsIgnoreCase("_id")) {
            return "_id";
        }

        StringBuilder output = new StringBuilder();
        char[] chars = javaName.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char previous = (i > 0) ? chars[i - 1] : '\u0000';
            char current = chars[i];
            char next = (i < (chars.length - 1)) ? chars[i + 1] : '\u0000';

            if ((i == 0) || Character.isLowerCase(current) || Character.isDigit(current)) {
                output.append(Character.toUpperCase(current));
            } else if (Character.isUpperCase(current)) {
                if (!Character.isLetterOrDigit(previous)) {
                    output.append(current);
                } else if (Character.isLowerCase(previous)) {
                    output.append('_').append(current);
                } else if ((next > '\u0000') && Character.isLowerCase(next)) {
                    output.append('_').append(current);
                } else {
                    output.append(current);
                }
            }
        }

        return output.toString();
    }

    public static String toTableName(Class<?> table) {

        if (table.isAnnotationPresent(Table.class)) {
            Table tableInfo = table.getAnnotation(Table.class);
            if ("".equals(tableInfo.name())) {
                return toSQLNameDefault(table.getSimpleName());
            } else {
                return tableInfo.name();
            }
        }

        return toSQLNameDefault(table.getSimpleName());
    }
}

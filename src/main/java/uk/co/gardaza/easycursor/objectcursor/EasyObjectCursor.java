/*
 * Presents a live list as a two-column cursor. Column 0 ("_id") is the row position, and column 1
 * is a field of the item, found by reflection once in the constructor and read on each access. All
 * numeric getters go through getDouble.
 */
package uk.co.gardaza.easycursor.objectcursor;

import android.database.AbstractCursor;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A cursor over a list of objects, read live: a row per item the list holds now, with the _id
 * column a CursorAdapter needs (the position) and the named id field of the item; getItem gives
 * back the object itself.
 */
public class EasyObjectCursor<T> extends AbstractCursor {
    private final List<T> items;
    private final String[] columns;
    private Field idField;

    public EasyObjectCursor(Class<T> clazz, List<T> items, String idName) {
        this.items = items;
        // Column 1 takes idName as its name, so the column's lookup name matches how the caller
        // spelled it.
        this.columns = new String[]{"_id", idName};
        // The search walks up the superclasses and stops at the first class that has a matching
        // field. Within that class, the last match the loop sees wins.
        for (Class<?> c = clazz; c != null && idField == null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equalsIgnoreCase(idName)) {
                    idField = f;
                    idField.setAccessible(true);
                }
            }
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }

    private Object value(int column) {
        // Column 0 gives the position itself, so rows 0, 1, 2 have _id 0, 1, 2 whatever the items
        // hold.
        if (column == 0)
            return getPosition();
        try {
            // If no field matched, column 1 is null for every row, and isNull reports it.
            return idField == null ? null : idField.get(items.get(getPosition()));
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String[] getColumnNames() {
        return columns;
    }

    @Override
    public String getString(int column) {
        Object value = value(column);
        return value == null ? null : value.toString();
    }

    @Override
    public double getDouble(int column) {
        Object value = value(column);
        // A non-number value is parsed from its text, so a String field "42" reads as 42.0.
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value));
    }

    @Override
    public long getLong(int column) {
        // The narrower getters truncate the double: a field of 3.9 gives 3 from getLong and
        // getInt.
        return (long) getDouble(column);
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return (float) getDouble(column);
    }

    @Override
    public boolean isNull(int column) {
        return value(column) == null;
    }
}

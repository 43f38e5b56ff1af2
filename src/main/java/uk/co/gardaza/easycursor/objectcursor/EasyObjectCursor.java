package uk.co.gardaza.easycursor.objectcursor;

import android.database.MatrixCursor;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A cursor over a list of objects: a row per item, with the _id column a CursorAdapter needs and
 * the named id field of the item; getItem gives back the object itself.
 */
public class EasyObjectCursor<T> extends MatrixCursor {
    private final List<T> items;

    public EasyObjectCursor(Class<T> clazz, List<T> items, String idName) {
        super(new String[]{"_id", idName});
        this.items = items;
        Field idField = null;
        for (Class<?> c = clazz; c != null && idField == null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equalsIgnoreCase(idName)) {
                    idField = f;
                    idField.setAccessible(true);
                }
            }
        }
        for (int i = 0; i < items.size(); i++) {
            Object id;
            try {
                id = idField == null ? null : idField.get(items.get(i));
            } catch (IllegalAccessException e) {
                id = null;
            }
            addRow(new Object[]{i, id});
        }
    }

    public T getItem(int position) {
        return items.get(position);
    }
}

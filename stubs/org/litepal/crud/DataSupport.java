/*
 * A small stand-in for the LitePal ORM's DataSupport (org.litepal.crud), which no registry here
 * serves. It works on android.database.sqlite: one table per entity class (the simple class name
 * in lower case) with an "id INTEGER PRIMARY KEY AUTOINCREMENT" column and one column per
 * non-static field of the class (the field name in lower case; booleans stored 0/1, String TEXT,
 * long/int INTEGER). Tables are created on first use; values are always bound as parameters.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class DataSupport {

    private static final String DB_NAME = "litepal.db";

    private static SQLiteDatabase sDb;
    private static Context sDbContext;
    private static final Set<String> sTables = new HashSet<>();

    /** Row id once saved or loaded, 0 before. */
    private long baseObjId;

    /**
     * Inserts the row, or updates it once it has been saved or loaded.
     */
    public boolean save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                Object value = field.get(this);
                String name = field.getName().toLowerCase(Locale.US);
                if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, value == null ? null : value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            return false;
        }
        SQLiteDatabase db = db(getClass());
        if (baseObjId > 0) {
            return db.update(table(getClass()), values, "id = ?",
                    new String[]{String.valueOf(baseObjId)}) > 0;
        }
        long id = db.insert(table(getClass()), null, values);
        if (id > 0) {
            baseObjId = id;
        }
        return id > 0;
    }

    /**
     * Deletes the saved row; returns the number of rows deleted (0 when never saved).
     */
    public int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        int rows = db(getClass()).delete(table(getClass()), "id = ?",
                new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }

    /**
     * conditions[0] is the WHERE clause with ? marks, the rest are its arguments.
     */
    public static ClusterQuery where(String... conditions) {
        ClusterQuery query = new ClusterQuery();
        if (conditions != null && conditions.length > 0) {
            query.mWhere = conditions[0];
            query.mArgs = Arrays.copyOfRange(conditions, 1, conditions.length);
        }
        return query;
    }

    public static class ClusterQuery {
        private String mWhere;
        private String[] mArgs;
        private String mOrder;

        /** Passed to ORDER BY as given, e.g. "id desc". */
        public ClusterQuery order(String order) {
            mOrder = order;
            return this;
        }

        public <T> List<T> find(Class<T> modelClass) {
            List<T> list = new ArrayList<>();
            Cursor cursor = db(modelClass).query(table(modelClass), null, mWhere, mArgs,
                    null, null, mOrder);
            try {
                Constructor<T> constructor = modelClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                List<Field> fields = columns(modelClass);
                while (cursor.moveToNext()) {
                    T item = constructor.newInstance();
                    ((DataSupport) item).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    for (Field field : fields) {
                        int index = cursor.getColumnIndex(field.getName().toLowerCase(Locale.US));
                        if (index < 0 || cursor.isNull(index)) {
                            continue;
                        }
                        Class<?> type = field.getType();
                        if (type == boolean.class || type == Boolean.class) {
                            field.set(item, cursor.getInt(index) != 0);
                        } else if (type == long.class || type == Long.class) {
                            field.set(item, cursor.getLong(index));
                        } else if (type == int.class || type == Integer.class) {
                            field.set(item, cursor.getInt(index));
                        } else {
                            field.set(item, cursor.getString(index));
                        }
                    }
                    list.add(item);
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            } finally {
                cursor.close();
            }
            return list;
        }
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.US);
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Opens the database of the context given to LitePalApplication.initialize (again when that
     * context changes) and creates the class's table on first use.
     */
    private static synchronized SQLiteDatabase db(Class<?> modelClass) {
        Context context = LitePalApplication.getContext();
        if (sDb == null || !sDb.isOpen() || sDbContext != context) {
            if (sDb != null && sDb.isOpen()) {
                sDb.close();
            }
            sDb = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            sDbContext = context;
            sTables.clear();
        }
        String table = table(modelClass);
        if (sTables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(modelClass)) {
                Class<?> type = field.getType();
                boolean integer = type == boolean.class || type == long.class || type == int.class
                        || type == Boolean.class || type == Long.class || type == Integer.class;
                sql.append(", ").append(field.getName().toLowerCase(Locale.US))
                        .append(integer ? " INTEGER" : " TEXT");
            }
            sDb.execSQL(sql.append(")").toString());
        }
        return sDb;
    }
}

/*
 * Builds the database class and its DAOs at run time with Byte Buddy, Proxy and reflection over
 * the annotations, so SQL and parameter names are only checked when a method runs, unlike Room,
 * which generates and checks them at compile time.
 */
package androidx.room;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for androidx.room's RoomDatabase, doing Room's work on android.database.sqlite. Each
 * entity is a table made from its fields; values that are not numbers or text go through the
 * {@link TypeConverters} of the database or entity. The database class gets its DAO getters from a
 * runtime subclass, and each DAO is a Proxy that inserts and updates entities by primary key and
 * runs each {@link Query} as written, its ":name" arguments bound as parameters.
 */
public abstract class RoomDatabase {
    private static final Pattern ARGUMENT = Pattern.compile(":(\\w+)");

    private SQLiteOpenHelper helper;
    private boolean allowMainThreadQueries;
    private Class<?>[] entities;
    private final List<Object[]> converters = new ArrayList<>();
    private final Map<Class<?>, Object> daos = new ConcurrentHashMap<>();

    public void close() {
        helper.close();
    }

    public static class Builder<T extends RoomDatabase> {
        private final Context context;
        private final Class<T> klass;
        private final String name;
        private boolean allowMainThreadQueries;
        private boolean destructiveMigration;

        Builder(Context context, Class<T> klass, String name) {
            this.context = context;
            this.klass = klass;
            this.name = name;
        }

        public Builder<T> allowMainThreadQueries() {
            allowMainThreadQueries = true;
            return this;
        }

        public Builder<T> fallbackToDestructiveMigration() {
            destructiveMigration = true;
            return this;
        }

        public T build() {
            T database;
            try {
                database = new ByteBuddy().subclass(klass)
                        .method(ElementMatchers.isAbstract())
                        .intercept(InvocationHandlerAdapter.of((self, method, args) -> ((RoomDatabase) self).dao(method.getReturnType())))
                        .make().load(klass.getClassLoader()).getLoaded()
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot build " + klass.getName(), e);
            }
            ((RoomDatabase) database).open(context, name, klass.getAnnotation(Database.class), allowMainThreadQueries, destructiveMigration);
            return database;
        }
    }

    private void open(Context context, String name, Database database, boolean allowMainThread, boolean destructive) {
        allowMainThreadQueries = allowMainThread;
        entities = database.entities();
        addConverters(getClass().getSuperclass());
        for (Class<?> entity : entities) {
            addConverters(entity);
        }
        helper = new SQLiteOpenHelper(context, name, null, database.version()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> entity : entities) {
                    db.execSQL(createTable(entity));
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (!destructive) {
                    throw new IllegalStateException("A migration from " + oldVersion + " to " + newVersion + " was required but not found.");
                }
                for (Class<?> entity : entities) {
                    db.execSQL("DROP TABLE IF EXISTS `" + table(entity) + "`");
                }
                onCreate(db);
            }
        };
    }

    private void addConverters(Class<?> klass) {
        TypeConverters annotation = klass.getAnnotation(TypeConverters.class);
        if (annotation == null) {
            return;
        }
        for (Class<?> converterClass : annotation.value()) {
            try {
                Object converter = converterClass.getDeclaredConstructor().newInstance();
                for (Method method : converterClass.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(TypeConverter.class)) {
                        converters.add(new Object[]{converter, method});
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + converterClass.getName(), e);
            }
        }
    }

    private Object dao(Class<?> daoClass) {
        // Proxy accepts only interfaces, so a DAO declared as an abstract class fails here, though
        // Room accepts one.
        return daos.computeIfAbsent(daoClass, klass -> Proxy.newProxyInstance(klass.getClassLoader(), new Class<?>[]{klass},
                (proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(this, args) : run(method, args)));
    }

    private Object run(Method method, Object[] args) {
        if (!allowMainThreadQueries && Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("Cannot access database on the main thread since it may potentially lock the UI for a long period of time.");
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if (method.isAnnotationPresent(Insert.class)) {
            return db.insertOrThrow(table(args[0].getClass()), null, values(args[0]));
        }
        if (method.isAnnotationPresent(Update.class)) {
            Field key = primaryKey(args[0].getClass());
            return db.update(table(args[0].getClass()), values(args[0]), key.getName() + " = ?", new String[]{String.valueOf(get(key, args[0]))});
        }
        return query(db, method, args);
    }

    private Object query(SQLiteDatabase db, Method method, Object[] args) {
        List<Object> bindings = new ArrayList<>();
        Matcher matcher = ARGUMENT.matcher(method.getAnnotation(Query.class).value());
        StringBuffer sql = new StringBuffer();
        while (matcher.find()) {
            bindings.add(args[parameterIndex(method, matcher.group(1))]);
            matcher.appendReplacement(sql, "?");
        }
        matcher.appendTail(sql);
        if (!sql.toString().trim().toUpperCase().startsWith("SELECT")) {
            // Non-SELECT statements return null here, whereas Room can return the number of
            // changed rows for an UPDATE or DELETE @Query declared to return int.
            db.execSQL(sql.toString(), bindings.toArray());
            return null;
        }
        String[] selectionArgs = bindings.stream().map(String::valueOf).toArray(String[]::new);
        try (Cursor cursor = db.rawQuery(sql.toString(), selectionArgs)) {
            boolean many = List.class.isAssignableFrom(method.getReturnType());
            Type row = many ? ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0] : method.getReturnType();
            if (row instanceof Class && ((Class<?>) row).isAnnotationPresent(Entity.class)) {
                List<Object> rows = new ArrayList<>();
                while (cursor.moveToNext()) {
                    rows.add(entity((Class<?>) row, cursor));
                }
                return many ? rows : (rows.isEmpty() ? null : rows.get(0));
            }
            // one column of an entity: that field's value in the first row
            if (cursor.moveToFirst()) {
                // The column must share a name with a field of some entity, so SELECT COUNT(*)
                // throws here where Room returns the count. A List return type still gets only the
                // first row's value.
                return fromColumn(column(cursor.getColumnName(0)), cursor, 0);
            }
            return many ? Collections.emptyList() : null;
        }
    }

    private static int parameterIndex(Method method, String name) {
        for (int i = 0; i < method.getParameterCount(); i++) {
            // Parameter names come from reflection, which gives arg0, arg1 and so on unless the
            // code was compiled with -parameters; Room reads the names at compile time.
            if (method.getParameters()[i].getName().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no parameter :" + name + " in " + method);
    }

    private static String table(Class<?> entity) {
        String name = entity.getAnnotation(Entity.class).tableName();
        return name.isEmpty() ? entity.getSimpleName() : name;
    }

    private static List<Field> fields(Class<?> entity) {
        List<Field> fields = new ArrayList<>();
        for (Field field : entity.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> entity) {
        for (Field field : fields(entity)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalStateException(entity.getName() + " has no @PrimaryKey");
    }

    private Field column(String name) {
        for (Class<?> entity : entities) {
            for (Field field : fields(entity)) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        throw new IllegalStateException("no entity has a column " + name);
    }

    private static boolean isInteger(Class<?> type) {
        return type == int.class || type == Integer.class || type == long.class || type == Long.class;
    }

    private static String createTable(Class<?> entity) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `" + table(entity) + "` (");
        for (Field field : fields(entity)) {
            // Column names are always field names, and only int and long become INTEGER; Room
            // honours @ColumnInfo names and stores boolean as INTEGER and float or double as REAL.
            sql.append('`').append(field.getName()).append("` ").append(isInteger(field.getType()) ? "INTEGER" : "TEXT");
            PrimaryKey key = field.getAnnotation(PrimaryKey.class);
            if (key != null) {
                sql.append(" PRIMARY KEY").append(key.autoGenerate() ? " AUTOINCREMENT" : "");
            }
            sql.append(field.getType().isPrimitive() ? " NOT NULL, " : ", ");
        }
        return sql.substring(0, sql.length() - 2) + ")";
    }

    private ContentValues values(Object entity) {
        ContentValues values = new ContentValues();
        for (Field field : fields(entity.getClass())) {
            Object value = get(field, entity);
            PrimaryKey key = field.getAnnotation(PrimaryKey.class);
            if (key != null && key.autoGenerate() && value instanceof Number && ((Number) value).longValue() == 0) {
                continue;
            }
            if (value == null) {
                values.putNull(field.getName());
            } else if (value instanceof Number) {
                values.put(field.getName(), ((Number) value).longValue());
            } else if (value instanceof String) {
                values.put(field.getName(), (String) value);
            } else {
                // A boolean field reaches this branch and needs a @TypeConverter here, while Room
                // stores it without one.
                values.put(field.getName(), (String) convert(value, field.getGenericType(), String.class));
            }
        }
        return values;
    }

    private Object entity(Class<?> entity, Cursor cursor) {
        try {
            Object result = entity.getDeclaredConstructor().newInstance();
            for (Field field : fields(entity)) {
                int index = cursor.getColumnIndex(field.getName());
                if (index >= 0) {
                    field.set(result, fromColumn(field, cursor, index));
                }
            }
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read " + entity.getName(), e);
        }
    }

    private Object fromColumn(Field field, Cursor cursor, int index) {
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            return null;
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == String.class) {
            return cursor.getString(index);
        }
        return convert(cursor.getString(index), String.class, field.getGenericType());
    }

    private Object convert(Object value, Type from, Type to) {
        for (Object[] converter : converters) {
            Method method = (Method) converter[1];
            if (method.getGenericParameterTypes()[0].equals(from) && method.getGenericReturnType().equals(to)) {
                try {
                    return method.invoke(converter[0], value);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("converter " + method + " failed", e);
                }
            }
        }
        throw new IllegalStateException("no @TypeConverter from " + from + " to " + to);
    }

    private static Object get(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

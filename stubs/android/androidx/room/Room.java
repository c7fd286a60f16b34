package androidx.room;

import android.content.Context;

/**
 * Stand-in for androidx.room's Room: the entry point that builds a database class.
 */
public class Room {
    /**
     * A null or empty name is accepted here, while Room throws IllegalArgumentException for it.
     */
    public static <T extends RoomDatabase> RoomDatabase.Builder<T> databaseBuilder(Context context, Class<T> klass, String name) {
        return new RoomDatabase.Builder<>(context, klass, name);
    }
}

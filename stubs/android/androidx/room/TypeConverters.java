package androidx.room;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for androidx.room's @TypeConverters, read at run time by RoomDatabase.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TypeConverters {
    /**
     * Only types take this annotation here; Room also allows it on fields, methods and parameters.
     */
    Class<?>[] value();
}

/*
 * Room database with a single RecordDetail table at schema version 1, reached through
 * recordingDao.
 */
package com.prirotia.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [RecordDetail::class], version = 1, exportSchema = false)
abstract class AppDataBase : RoomDatabase() {
    abstract val recordingDao: RecordingDao
}

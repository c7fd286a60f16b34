/*
 * Holds one process-wide Room database in static members that Java can call, and forwards every
 * operation to its RecordingDao. init must run before anything else. Until then dataBase is null,
 * so reads return an empty list, null or 0, and writes and deletes do nothing. Each call runs
 * synchronously on the caller's thread, which the builder permits by allowing main-thread queries.
 * close shuts the database but leaves dataBase pointing at the closed instance.
 */
package com.prirotia.database

import android.content.Context
import android.util.Log
import androidx.room.Room
import kotlin.jvm.JvmStatic

object DataBaseHelper {
    private const val TAG = "DataBaseHelper"
    @JvmStatic
    var dataBase: AppDataBase? = null

    @JvmStatic
    fun init(context: Context){
        // When the schema version changes, Room drops and recreates the tables instead of
        // migrating them, so stored recordings are lost on upgrade.
        dataBase = Room.databaseBuilder(context, AppDataBase::class.java, "audio_record.db")
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build()
    }
    @JvmStatic    fun deleteAll(){
        dataBase?.recordingDao?.deleteAll()
    }
    /**
     * Returns true whenever a DAO is available, whether or not a row with recordId existed. It
     * returns false only before init.
     */
    @JvmStatic    fun deleteById(recordId:Int):Boolean{
        return if(dataBase?.recordingDao != null){
            dataBase!!.recordingDao?.deleteById(recordId)
            true
        }else false
    }
    @JvmStatic    fun deleteByIndex(index:Int){
        dataBase?.recordingDao?.deleteByIndex(index)
    }
    @JvmStatic    fun getOriginalListById(id:Int): List<RecordDetail.SentenceInfo> {
        return dataBase?.recordingDao?.getOriginalListById(id)?: emptyList()
    }
    @JvmStatic    fun getByDurationRange(minDuration:Long,maxDuration:Long): List<RecordDetail>{
        return dataBase?.recordingDao?.getByDurationRange(minDuration,maxDuration)?: emptyList()
    }
    @JvmStatic    fun getTranslatedListById(id:Int): List<RecordDetail.SentenceInfo> {
        return dataBase?.recordingDao?.getTranslatedListById(id) ?: emptyList()

    }
    @JvmStatic    fun getOriginalListByIndex(index:Int): List<RecordDetail.SentenceInfo> {
        return dataBase?.recordingDao?.getOriginalListByIndex(index) ?: emptyList()
    }
    @JvmStatic    fun getTranslatedListByIndex(index:Int): List<RecordDetail.SentenceInfo>{
        return dataBase?.recordingDao?.getTranslatedListByIndex(index) ?:emptyList()
    }
    @JvmStatic    fun getByTimeRange(startTime:Long,endTime:Long): List<RecordDetail>{
       return dataBase?.recordingDao?.getByTimeRange(startTime,endTime) ?: emptyList()
    }
    @JvmStatic    fun getByPageName(pageName:String): List<RecordDetail> {
        return dataBase?.recordingDao?.getByPageName(pageName) ?: emptyList()
    }
    @JvmStatic    fun getByFilePath(filePath:String): RecordDetail?{
        return dataBase?.recordingDao?.getByFilePath(filePath)
    }
    /**
     * Counts by loading every row, so the cost grows with the table size. It returns 0 before
     * init.
     */
    @JvmStatic    fun getSize():Int{
        return dataBase?.recordingDao?.getAll()?.size ?: 0
    }
    @JvmStatic    fun getByIndex(index:Int):RecordDetail?{
        return dataBase?.recordingDao?.getByIndex(index)
    }
    @JvmStatic    fun getById(recordId:Int):RecordDetail?{
        return dataBase?.recordingDao?.getById(recordId)
    }
    @JvmStatic    fun getAll(): List<RecordDetail>{
        // This query only feeds the log line. The returned list comes from a second getAll call.
        val list = dataBase?.recordingDao?.getAll()
        Log.d(TAG,"getAll: $list")
        return dataBase?.recordingDao?.getAll() ?: emptyList()
    }
    @JvmStatic    fun getAllDesc(): List<RecordDetail>{
        return dataBase?.recordingDao?.getAllDesc() ?: emptyList()
    }
    @JvmStatic    fun insert(recordDetail: RecordDetail){
        Log.d(TAG,"insert: $recordDetail")
        // Read before the insert and used only for logging, so it is the size without
        // recordDetail.
        val size = dataBase?.recordingDao?.getAll()?.size
        Log.d(TAG,"数据库是不是空的: $dataBase"+"：size: $size")
        dataBase?.recordingDao?.insert(recordDetail)
    }
    @JvmStatic    fun update(recordDetail: RecordDetail){
        Log.d(TAG,"update: $recordDetail")
        dataBase?.recordingDao?.update(recordDetail)
    }
    @JvmStatic    fun close(){
        // Any exception from closing is printed and swallowed, so callers never see a failure
        // here.
        try {
            dataBase?.close()
        }
        catch (e:Exception){
            e.printStackTrace()
        }

    }
}

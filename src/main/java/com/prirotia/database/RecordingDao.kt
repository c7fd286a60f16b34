package com.prirotia.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * Queries target the "recordings" table. Single-row lookups return null when nothing matches.
 */
@Dao
interface RecordingDao {
    // 插入操作
    @Insert
    fun insert(recordDetail: RecordDetail)

    // 删除所有数据
    @Query("DELETE FROM recordings")
    fun deleteAll()

    // 根据 id 删除数据
    @Query("DELETE FROM recordings WHERE id = :id")
    fun deleteById(id: Int)

    // 根据 index 删除数据
    @Query("DELETE FROM recordings WHERE id = :index")
    fun deleteByIndex(index: Int)

    // 更新操作
    @Update
    fun update(recordDetail: RecordDetail)

    // 根据 index 查询对应的一项数据
    @Query("SELECT * FROM recordings WHERE id = :index")
    fun getByIndex(index: Int): RecordDetail?

    // 根据 id 查询对应的一项数据
    @Query("SELECT * FROM recordings WHERE id = :recordId")
    fun getById(recordId: Int): RecordDetail?

    // 根据文件路径查找记录
    @Query("SELECT * FROM recordings WHERE filePath = :filePath")
    fun getByFilePath(filePath: String): RecordDetail?

    // 查询所有录音记录（按时间戳升序排列）
    @Query("SELECT * FROM recordings ORDER BY startTime ASC")
    fun getAll(): List<RecordDetail>

    // 查询所有录音记录（按时间戳降序排列）
    @Query("SELECT * FROM recordings ORDER BY startTime DESC")
    fun getAllDesc(): List<RecordDetail>

    // 按页面来源查询录音记录
    @Query("SELECT * FROM recordings WHERE fromPage = :pageName ORDER BY startTime DESC")
    fun getByPageName(pageName: String): List<RecordDetail>

    // 按时间范围查询录音记录
    @Query("SELECT * FROM recordings WHERE startTime BETWEEN :startTime AND :endTime ORDER BY startTime DESC")
    fun getByTimeRange(startTime: Long, endTime: Long): List<RecordDetail>

    // 根据索引获取原始列表的 SentenceInfo 对象
    @Query("SELECT originalList FROM recordings WHERE id = :index")
    fun getOriginalListByIndex(index: Int): List<RecordDetail.SentenceInfo>

    // 根据索引获取翻译列表的 SentenceInfo 对象
    @Query("SELECT translatedList FROM recordings WHERE id = :index")
    fun getTranslatedListByIndex(index: Int): List<RecordDetail.SentenceInfo>

    // 根据 ID 获取原始列表的 SentenceInfo 对象
    @Query("SELECT originalList FROM recordings WHERE id = :id")
    fun getOriginalListById(id: Int): List<RecordDetail.SentenceInfo>

    // 根据 ID 获取翻译列表的 SentenceInfo 对象
    @Query("SELECT translatedList FROM recordings WHERE id = :id")
    fun getTranslatedListById(id: Int): List<RecordDetail.SentenceInfo>

    // 根据录音时长范围查询录音记录
    @Query("SELECT * FROM recordings WHERE duration BETWEEN :minDuration AND :maxDuration ORDER BY startTime DESC")
    fun getByDurationRange(minDuration: Long, maxDuration: Long): List<RecordDetail>
}

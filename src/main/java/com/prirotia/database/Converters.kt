/*
 * These are Room type converters that turn RecordDetail's audio settings and sentence lists into
 * JSON text with fastjson, and turn that text back into objects. Writing serializes the whole
 * object. Reading picks named string fields one at a time, so a key that is missing from the
 * stored text becomes null in the rebuilt object.
 */
package com.prirotia.database

import androidx.room.TypeConverter
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

/**
 * Stores RecordDetail's audio data and sentence lists as JSON text.
 */
class Converters {
    @TypeConverter
    fun fromAudioData(audioData: RecordDetail.AudioData): String = JSON.toJSONString(audioData)

    @TypeConverter
    fun toAudioData(json: String): RecordDetail.AudioData {
        val map = JSON.parseObject(json)
        return RecordDetail.AudioData(
            map.getString("soundSource"), map.getString("sampleRate"), map.getString("channels"),
            map.getString("bitRate"), map.getString("fileType")
        )
    }

    @TypeConverter
    fun fromSentences(sentences: ArrayList<RecordDetail.SentenceInfo>): String = JSON.toJSONString(sentences)

    @TypeConverter
    fun toSentences(json: String): ArrayList<RecordDetail.SentenceInfo> = JSON.parseArray(json).map {
        // Each array element is cast to JSONObject, so a stored array holding anything other than
        // objects throws ClassCastException.
        val map = it as JSONObject
        RecordDetail.SentenceInfo(map.getString("sentenceContent"), map.getString("sentenceStartTime"), map.getString("sentenceEndTime"))
    }.toCollection(ArrayList())
}

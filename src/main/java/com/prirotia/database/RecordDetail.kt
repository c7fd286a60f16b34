/*
 * Holds one recording as a Room row in the "recordings" table: start time, duration, source page,
 * audio file path, audio settings, and two sentence lists (original and target language).
 * Converters is registered for the AudioData and list columns, which Room cannot store on its own.
 * A record can be built empty, from a fastjson JSONObject whose empty strings are replaced by
 * fixed fallbacks, or from a Parcel. Parcel round trips work only because writeToParcel writes
 * fields in exactly the order the Parcel constructor reads them, and each nested type follows the
 * same rule for its own strings.
 */
package com.prirotia.database

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.alibaba.fastjson.JSONObject

/**
 * id defaults to 0, and Room treats 0 on an autoGenerate Int key as unset, so insert assigns a new
 * id.
 */
@Entity(tableName = "recordings")
@TypeConverters(Converters::class)
data class RecordDetail(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo
    val id: Int = 0,
    // 录音时间戳（long类型）
    @ColumnInfo
    var startTime: Long,

    // 录音时长（long类型）
    @ColumnInfo
    var duration: Long,

    // 跳转来源页面名称
    @ColumnInfo
    var fromPage: String,

    // 硬盘原始音频存放路径
    @ColumnInfo
    var filePath: String,

    // 音频属性
    @ColumnInfo
    var audioData: AudioData,

    // 原始语言结构化数据
    @ColumnInfo
    val originalList: ArrayList<SentenceInfo>,

    // 目标语言结构化数据
    @ColumnInfo
    val translatedList: ArrayList<SentenceInfo>
) : Parcelable {

    // 无参构造函数
    constructor() : this(
        0, //id
        0L, // startTime
        0L, // duration
        "", // fromPage
        "", // filePath
        AudioData("3", "16200", "5", "15", "pcm5"), // audioData
        ArrayList<SentenceInfo>(), // originalList
        ArrayList<SentenceInfo>() // translatedList
    )

    // 从 JSON 构造，空字段使用默认值
    constructor(params: JSONObject) : this(
        id = params.getIntValue("id"),
        startTime = params.getString("startTime").toLong(),
        duration = params.getString("duration").toLong(),
        fromPage = params.getString("fromPage"),
        filePath = params.getString("filePath"),
        audioData = AudioData(
            params.getJSONObject("audioData").getString("soundSource")
                .takeIf { it.isNotEmpty() } ?: "-112",
            params.getJSONObject("audioData").getString("sampleRate")
                .takeIf { it.isNotEmpty() } ?: "16001",
            params.getJSONObject("audioData").getString("channels").takeIf { it.isNotEmpty() }
                ?: "22",
            params.getJSONObject("audioData").getString("bitRate").takeIf { it.isNotEmpty() }
                ?: "ss2",
            params.getJSONObject("audioData").getString("encoding").takeIf { it.isNotEmpty() }
                ?: "ss2"
        ),
        originalList = params.getJSONArray("originalList").map {
            // Each array element is cast to JSONObject, so a non-object element throws
            // ClassCastException. Empty strings become "00s"; for example,
            // {"sentenceContent":"hi","sentenceStartTime":"","sentenceEndTime":"9"} gives
            // SentenceInfo("hi","00s","9").
            val map = it as JSONObject
            val sentenceContent = map.getString("sentenceContent")
                .takeIf { it.isNotEmpty() } ?: "00s"
            val sentenceStartTime =
                map.getString("sentenceStartTime").takeIf { it.isNotEmpty() } ?: "00s"
            val sentenceEndTime =
                map.getString("sentenceEndTime").takeIf { it.isNotEmpty() } ?: "00s"
            SentenceInfo(sentenceContent, sentenceStartTime, sentenceEndTime)
        }.toCollection(
            ArrayList()
        ),
        translatedList = params.getJSONArray("translatedList").map {
            // Same mapping as originalList, except the fallback for empty strings is "00s2".
            val map = it as JSONObject
            val sentenceContent = map.getString("sentenceContent")
                .takeIf { it.isNotEmpty() } ?: "00s2"
            val sentenceStartTime =
                map.getString("sentenceStartTime").takeIf { it.isNotEmpty() } ?: "00s2"
            val sentenceEndTime =
                map.getString("sentenceEndTime").takeIf { it.isNotEmpty() } ?: "00s2"
            SentenceInfo(sentenceContent, sentenceStartTime, sentenceEndTime)
        }.toCollection(ArrayList())
    )

    /**
     * Reads in the exact order writeToParcel writes: Int, Long, Long, two Strings, AudioData, then
     * two typed lists. A null string read here throws through the !! operator.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 on, the class-typed readParcelable overload is used.
            parcel.readParcelable(AudioData::class.java.classLoader, AudioData::class.java)!!
        } else {
            // Before API 33, only the untyped readParcelable exists, so the deprecation warning is
            // suppressed.
            @Suppress("DEPRECATION")
            parcel.readParcelable<AudioData>(AudioData::class.java.classLoader)!!
        },
        ArrayList<SentenceInfo>().apply { parcel.readTypedList(this, SentenceInfo.CREATOR) },
        ArrayList<SentenceInfo>().apply { parcel.readTypedList(this, SentenceInfo.CREATOR) }
    )

    /**
     * Android finds this CREATOR to rebuild records from a Parcel. newArray returns slots that are
     * all null.
     */
    companion object CREATOR : Parcelable.Creator<RecordDetail> {
        override fun createFromParcel(parcel: Parcel): RecordDetail {
            return RecordDetail(parcel)
        }

        override fun newArray(size: Int): Array<RecordDetail?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The write order must stay in step with the Parcel constructor. Reordering or adding a field
     * on one side only shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeLong(startTime)
        parcel.writeLong(duration)
        parcel.writeString(fromPage)
        parcel.writeString(filePath)
        parcel.writeParcelable(audioData, flags)
        parcel.writeTypedList(originalList)
        parcel.writeTypedList(translatedList)
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    data class SentenceInfo(
        val sentenceContent: String,
        val sentenceStartTime: String,
        val sentenceEndTime: String
    ) : Parcelable {
        /**
         * A null first string throws through !!. The other two use toString(), which turns a null
         * into the text "null".
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString().toString(),
            parcel.readString().toString()
        )

        companion object CREATOR : Parcelable.Creator<SentenceInfo> {
            override fun createFromParcel(parcel: Parcel): SentenceInfo {
                return SentenceInfo(parcel)
            }

            override fun newArray(size: Int): Array<SentenceInfo?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Renders the sentence as JSON text through fastjson.
         */
        override fun toString(): String {
            return JSONObject.toJSONString(this)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(sentenceContent)
            parcel.writeString(sentenceStartTime)
            parcel.writeString(sentenceEndTime)
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    /**
     * In the JSONObject constructor, fileType is filled from the "encoding" key.
     */
    data class AudioData(
        val soundSource: String,
        val sampleRate: String,
        val channels: String,
        val bitRate: String,
        val fileType: String
    ) : Parcelable {
        /**
         * The first four nulls become the text "null" through toString(). A null fifth string
         * throws through !!.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString()!!
        )

        companion object CREATOR : Parcelable.Creator<AudioData> {
            override fun createFromParcel(parcel: Parcel): AudioData {
                return AudioData(parcel)
            }

            override fun newArray(size: Int): Array<AudioData?> {
                return arrayOfNulls(size)
            }
        }

        override fun toString(): String {
            return JSONObject.toJSONString(this)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(soundSource)
            parcel.writeString(sampleRate)
            parcel.writeString(channels)
            parcel.writeString(bitRate)
            parcel.writeString(fileType)
        }

        override fun describeContents(): Int {
            return 0
        }
    }

    /**
     * Serialises the whole record with fastjson, so the nested AudioData and sentence lists appear
     * as JSON too.
     */
    override fun toString(): String {
        return JSONObject.toJSONString(this)
    }
}

/*
 * Exposes a record database to uni-app JavaScript as a native module, forwarding every call to
 * DataBaseHelper and returning results through a UniJSCallback. init must run first to bind the
 * helper to the SDK instance's context. Reads return a JSON object built by handleListResult (keys
 * "list" and "array") or handleSimpleResult (key "result"). Records can be inserted in one call
 * (insert, insertFromJsonString) or staged step by step in sourceForAdd: newSourceAndSet creates
 * it, addAudioData and addSentenceElement fill it, and doInsert writes it and reports the record
 * count before and after.
 */
package com.prirotia.database

import android.content.Context
import android.util.Log
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

class DataBaseModule : UniModule() {

    private val TAG: String = "DataBaseModule"

    private var context: Context? = null
    private var db: AppDataBase? = null
    /**
     * Record being staged for doInsert; null until newSourceAndSet runs, replaced on each
     * newSourceAndSet call, and not cleared by doInsert.
     */
    private var sourceForAdd: RecordDetail? = null

    @UniJSMethod
    fun init() {
        // The !! throws if the SDK instance supplies no context, so nothing is bound.
        context = mUniSDKInstance.context
        DataBaseHelper.init(context!!)
        db = DataBaseHelper.dataBase
    }

    @UniJSMethod(uiThread = false)
    fun getAll(callback: UniJSCallback) {
        Log.d(TAG, "getAll: ")
        val all = DataBaseHelper.getAll()
        Log.d(TAG, "getAll: ${all}")



        handleListResult(all, callback)
    }
    @UniJSMethod(uiThread = false)
    fun getAllDesc(callback: UniJSCallback) {
        val all = DataBaseHelper.getAllDesc()
        handleListResult(all, callback)
    }

    @UniJSMethod(uiThread = false)
    fun insertFromJsonString(params: JSONObject, callback: UniJSCallback) {
        Log.d(TAG, "insertFromJsonString: " + params.toJSONString())
        val sourceJson = params["source"] ?: "nbnbnbnbnb"

        // Stringifying then parsing accepts "source" either as a nested JSON object or as a JSON
        // string, since both give the same JSON text.
        val jsonobj = JSONObject.parseObject(sourceJson.toString())
        val model = RecordDetail(jsonobj)
        DataBaseHelper.insert(model)
        handleSimpleResult(model, callback)
    }


    /**
     * 插入前的准备数据
     */
    @UniJSMethod(uiThread = false)
    fun newSourceAndSet(obj: JSONObject) {
        // Each call starts a fresh record, dropping audio data and sentences added to the previous
        // one.
        sourceForAdd = RecordDetail()
        // Numbers arrive as strings and are converted with toLong, e.g. "1500" becomes 1500L; a
        // missing key or non-numeric text throws.
        sourceForAdd!!.startTime = obj.getString("startTime").toLong()
        sourceForAdd!!.duration = obj.getString("duration").toLong()
        sourceForAdd!!.fromPage = obj.getString("fromPage")
        sourceForAdd!!.filePath = obj.getString("filePath")
    }

    /**
     *  设置 audioData
     */
    @UniJSMethod(uiThread = false)
    fun addAudioData(params: JSONObject) {
        Log.d(TAG, "addAudioData: " + params.toJSONString())
        // With no staged record the audio data is silently discarded, so newSourceAndSet must be
        // called first.
        val source = sourceForAdd ?: return
        val soundSource = params.getString("soundSource")
        val sampleRate = params.getString("sampleRate")
        val channels = params.getString("channels")
        val bitRate = params.getString("bitRate")
        val fileType = params.getString("fileType")
        val audioData = RecordDetail.AudioData(soundSource, sampleRate, channels, bitRate, fileType)
        source.audioData = audioData
    }

    /**
     * 添加 sentenceElement
     */
    @UniJSMethod(uiThread = false)
    fun addSentenceElement(params: JSONObject) {
        Log.d(TAG, "addSentenceElement: " + params.toJSONString())
        // The "type" value picks which of the staged record's two sentence lists receives the
        // element; only "original" and "translated" are accepted.
        val target: ArrayList<RecordDetail.SentenceInfo> =
            if (params.getString("type") == "original") {
                // Unlike addAudioData, a missing staged record throws here through !! instead of
                // returning quietly.
                sourceForAdd?.originalList!!
            } else if (params.getString("type") == "translated") {
                sourceForAdd?.translatedList!!
            } else {

                Log.e(TAG, "addSentenceElement:无效 字符串必须对的上")
                return
            }
        // Sentence times are kept as the strings received, not converted to numbers.
        val sentenceContent: String = params.getString("sentenceContent")
        val sentenceStartTime: String = params.getString("sentenceStartTime")
        val sentenceEndTime: String = params.getString("sentenceEndTime")
        // Elements are appended in call order, so sentences must be sent in the order they should
        // be stored.
        target.add(RecordDetail.SentenceInfo(sentenceContent, sentenceStartTime, sentenceEndTime))
    }

    @UniJSMethod(uiThread = false)
    fun doInsert(callback: UniJSCallback) {
        Log.d(TAG, "doInsert: ${sourceForAdd?.toString()}")
        // last and now are the numbers of stored records before and after the insert, so isSuccess
        // is true when the insert added a row.
        val last = DataBaseHelper.getSize()
        // Throws if newSourceAndSet was never called; the same staged object is inserted again if
        // doInsert is repeated without a new newSourceAndSet.
        DataBaseHelper.insert(sourceForAdd!!)
        val now = DataBaseHelper.getSize()
        // 返回比较结果给前端
        val result: JSONObject = JSONObject().apply {
            put("last", last)
            put("now", now)
        }
        // Example: last 5 and now 6 reports isSuccess true; last 5 and now 5 reports false. Both
        // branches send last and now to the caller.
        if (last == now) {
            Log.e(TAG, "doInsert: 插入失败,last:$last,now:$now")
            result["isSuccess"] = false
            callback.invoke(result)
        } else {
            Log.e(TAG, "doInsert: 插入成功,last:$last,now:$now")
            result["isSuccess"] = true
            callback.invoke(result)
        }

    }

    @UniJSMethod(uiThread = false)
    fun insert(params: JSONObject, callback: UniJSCallback) {
        Log.d(TAG, "insert: " + params.toJSONString())
        // These logs call toJSONString on the nested values, so params must contain both
        // "audioData" and "sentenceList" or this line or the next throws before anything is
        // inserted.
        Log.d(TAG, "audioData:" + params.getJSONObject("audioData").toJSONString())
        Log.d(TAG, "sentenceList:" + params.getJSONArray("sentenceList").toJSONString())
        // The whole params object is handed to the RecordDetail constructor, unlike
        // insertFromJsonString, which reads it from a "source" key.
        val model = RecordDetail(params)
        DataBaseHelper.insert(model)
        handleSimpleResult(model, callback)
    }

    @UniJSMethod(uiThread = false)
    fun deleteAll() {
        DataBaseHelper.deleteAll()
    }

    @UniJSMethod(uiThread = false)
    fun deleteById(params: JSONObject) {
        Log.d(TAG, "deleteById: " + params.toJSONString())
        // The id is sent as a string and converted, e.g. "12" becomes 12; non-numeric text throws
        // NumberFormatException.
        val id = params.getString("id")
        DataBaseHelper.deleteById(id.toInt())
    }

    @UniJSMethod(uiThread = false)
    fun deleteByIndex(params: JSONObject) {
        Log.d(TAG, "deleteByIndex: " + params.toJSONString())
        // Same string-to-Int conversion as the id variants, but the value is passed to the
        // helper's index-based delete.
        val index = params.getString("index")
        DataBaseHelper.deleteByIndex(index.toInt())
    }

    @UniJSMethod(uiThread = false)
    fun getById(params: JSONObject, callback: UniJSCallback) {
        Log.d(TAG, "getById: " + params.toJSONString())
        val id = params.getString("id")
        val result = DataBaseHelper.getById(id.toInt())

        handleSimpleResult(result, callback)
    }

    @UniJSMethod(uiThread = false)
    fun getByIndex(params: JSONObject, callback: UniJSCallback) {
        Log.d(TAG, "getByIndex: " + params.toJSONString())
        val index = params.getString("index")
        val result = DataBaseHelper.getByIndex(index.toInt())
        handleSimpleResult(result, callback)
    }

    @UniJSMethod(uiThread = false)
    fun getByDurationRange(params: JSONObject, callback: UniJSCallback) {
        Log.d(TAG, "getByDurationRange: " + params.toJSONString())
        val minDuration = params.getString("minDuration")
        val maxDuration = params.getString("maxDuration")
        // Both bounds must be numeric strings; either one failing toLong throws before the query
        // runs.
        val result =
            DataBaseHelper.getByDurationRange(minDuration.toLong(), maxDuration.toLong())
        handleListResult(result, callback)
    }

    @UniJSMethod(uiThread = false)
    fun getOriginalListById(params: JSONObject, callback: UniJSCallback) {
        Log.d(TAG, "getOriginalListById: " + params.toJSONString())
        val id = params.getString("id")
        val result = DataBaseHelper.getOriginalListById(id.toInt())
        handleListResult(result, callback)
    }

    @UniJSMethod(uiThread = false)
    fun getTranslatedListById(params: JSONObject, callback: UniJSCallback) {
        Log.d(TAG, "getTranslatedListById: " + params.toJSONString())
        val id = params.getString("id")
        val result = DataBaseHelper.getTranslatedListById(id.toInt())
        handleListResult(result, callback)
    }

    @UniJSMethod(uiThread = false)
    fun getAudioDataById(params: JSONObject, callback: UniJSCallback) {
        Log.d(TAG, "getAudioDataById: " + params.toJSONString())
        val id = params.getString("id")
        // When no record has this id, the safe call yields null, which is returned as a null
        // "result".
        val result = DataBaseHelper.getById(id.toInt())?.audioData
        handleSimpleResult(result, callback)
    }

    @UniJSMethod(uiThread = false)
    fun getOriginalListByIndex(params: JSONObject, callback: UniJSCallback) {
        Log.d(TAG, "getOriginalListByIndex: " + params.toJSONString())
        val index = params.getString("index")
        val result = DataBaseHelper.getOriginalListByIndex(index.toInt())
        handleListResult(result, callback)
    }

    @UniJSMethod(uiThread = false)
    fun getTranslatedListByIndex(params: JSONObject, callback: UniJSCallback) {
        Log.d(TAG, "getTranslatedListByIndex: " + params.toJSONString())
        val index = params.getString("index")
        val result = DataBaseHelper.getTranslatedListByIndex(index.toInt())
        handleListResult(result, callback)
    }

    @UniJSMethod(uiThread = false)
    fun getByTimeRange(params: JSONObject, callback: UniJSCallback) {
        val startTime = params.getString("startTime")
        val endTime = params.getString("endTime")
        // Same string-to-Long conversion as getByDurationRange, applied to the start and end
        // times.
        val result = DataBaseHelper.getByTimeRange(startTime.toLong(), endTime.toLong())
        handleListResult(result, callback)
    }

    @UniJSMethod(uiThread = false)
    fun getByPageName(params: JSONObject, callback: UniJSCallback) {
        val pageName = params.getString("pageName")
        // The !! throws when "pageName" is absent, so the key is required.
        val result = DataBaseHelper.getByPageName(pageName!!)
        handleListResult(result, callback)
    }

    @UniJSMethod(uiThread = false)
    fun getByFilePath(params: JSONObject, callback: UniJSCallback) {
        Log.d(TAG, "getByFilePath: " + params.toJSONString())
        val filePath = params.getString("filePath")
        // Like getByPageName, a missing "filePath" key throws, while a found record is returned as
        // a single "result" rather than a list.
        val result = DataBaseHelper.getByFilePath(filePath!!)
        handleSimpleResult(result, callback)
    }

    /**
     * Puts the same items under "list" as a List and under "array" as an Array; a null result
     * leaves both entries null.
     */
    private fun handleListResult(result: List<*>?, callback: UniJSCallback) {
        val jsonResult = JSONObject()
        jsonResult.put("list", result)
        val array: Array<Any?>? = result?.toTypedArray()
        jsonResult.put("array", array)
        callback.invoke(jsonResult)
    }

    /**
     * Wraps one value, possibly null, under the key "result" so single lookups share one response
     * shape.
     */
    private fun handleSimpleResult(result: Any?, callback: UniJSCallback) {
        val jsonResult = JSONObject()
        jsonResult.put("result", result)
        callback.invoke(jsonResult)
    }

    /**
     * This method and close leave uiThread at its default, unlike the other database calls here,
     * and neither returns anything to the caller.
     */
    @UniJSMethod
    fun update(params: JSONObject) {
        Log.d(TAG, "update: " + params.toJSONString())
        // Builds the record from the whole params object, as insert does, and hands it to the
        // helper's update.
        val model = RecordDetail(params)
        DataBaseHelper.update(model)
    }

    @UniJSMethod
    fun close() {
        DataBaseHelper.close()
    }
}

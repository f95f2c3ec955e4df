/*
 * Converts between JSON and objects with Gson, reading from strings, files, assets or raw streams
 * and writing to strings or files. The file and asset readers pass their content to the string or
 * stream parsers. toFile builds its text with toPrettyJson, so every path uses one of the two Gson
 * instances held by this object. Failures are logged and returned as null, an empty string or
 * false instead of being thrown, so callers must check those results.
 */
package com.xiaomi.taiyi.sdk.base.utils

import app.ai.format.TextHelper
import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.lang.reflect.Type

/**
 * 基于Gson的JSON工具类（支持Java/Kotlin）
 *
 * 核心功能：
 * - 对象与JSON的双向转换
 * - 泛型类型反序列化
 * - 美化JSON输出
 *
 * 使用示例：
 * ```java
 * User user = JsonUtil.fromJson(jsonString, User.class);
 * Type listType = new TypeToken<List<User>>(){}.getType();
 * List<User> users = JsonUtil.fromJson(jsonString, listType);
 * String json = JsonUtil.toJson(users);
 * ```
 */
object JsonUtil {
    
    // 全局单例Gson实例（线程安全）
    @JvmField
    val gson: Gson = Gson()
    
    // 美化输出专用Gson实例
    @JvmField
    val prettyGson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .create()

    /**
     * 将JSON字符串反序列化为目标对象
     * @param json JSON字符串
     * @param clazz 目标类
     * @return 反序列化后的对象
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> fromJson(json: String, clazz: Class<T>): T? {
        // Any parse failure yields null, including input whose shape does not match clazz. Gson
        // also returns null for an empty string, so a null result does not by itself mean that an
        // error was logged.
        return try {
            gson.fromJson(json, clazz)
        } catch (e: com.google.gson.JsonSyntaxException) {
            SdkLog.e("JsonUtil", "fromJson $json JsonSyntaxException! ${e.message}")
            null
        } catch (e: com.google.gson.JsonIOException) {
            SdkLog.e("JsonUtil", "fromJson $json JsonIOException! ${e.message}")
            null
        } catch (e: Exception) {
            SdkLog.e("JsonUtil", "fromJson $json Exception! ${e.message}")
            null
        }
    }

    /**
     * 将JSON字符串反序列化为泛型对象
     * @param json JSON字符串
     * @param type 目标类型（需通过TypeToken构造）
     * @return 反序列化后的对象
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> fromJson(json: String, type: Type): T? {
        // Same handling as the Class overload. The result is an unchecked T, so a wrong type
        // argument only fails where the caller uses the value.
        return try {
            gson.fromJson(json, type)
        } catch (e: com.google.gson.JsonSyntaxException) {
            SdkLog.e("JsonUtil", "fromJson $json JsonSyntaxException! ${e.message}")
            null
        } catch (e: com.google.gson.JsonIOException) {
            SdkLog.e("JsonUtil", "fromJson $json JsonIOException! ${e.message}")
            null
        } catch (e: Exception) {
            SdkLog.e("JsonUtil", "fromJson $json Exception! ${e.message}")
            null
        }
    }

    /**
     * 从文件反序列化为目标对象
     */
    @JvmStatic
    fun <T> fromFile(filePath: String, type: Type): T? {
        return try {
            File(filePath).let {
                // The explicit return leaves fromFile itself and not just the let block, so a
                // missing file gives null without any read attempt.
                if (!it.exists()) {
                    SdkLog.e("JsonUtil", "fromFile $filePath file not exist!")
                    return null
                }
                // readText loads the whole file into memory as UTF-8. Parse errors are caught and
                // logged inside fromJson, so only read errors reach the catches below.
                fromJson(it.readText(), type)
            }
        } catch (e: IOException) {
            SdkLog.eMask("JsonUtil", "fromFile $filePath IOException! ${e.message}")
            null
        } catch (e: Exception) {
            SdkLog.eMask("JsonUtil", "fromFile $filePath Exception! ${e.message}")
            null
        }
    }

    /**
     * 从Assets文件反序列化为目标对象
     */
    fun <T> fromAssets(context: Context, name: String, type: Type): T? {
        // fromStream already closes the stream through its reader, and use closes it again here; a
        // second close on an already closed stream has no effect.
        return context.assets.open(name).use { inputStream ->
            fromStream(inputStream, type)
        }
    }

    /**
     * 流式反序列化
     * @param input 输入流
     * @param type 目标类型
     * @return 反序列化后的对象
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> fromStream(input: java.io.InputStream, type: Type): T? {
        return try {
            // Closing the reader and JsonReader also closes input, so the caller cannot reuse the
            // stream afterwards. JsonParseException covers both JsonSyntaxException and
            // JsonIOException.
            input.reader(Charsets.UTF_8).use { reader ->
                gson.newJsonReader(reader).use { jsonReader ->
                    gson.fromJson(jsonReader, type)
                }
            }
        } catch (e: com.google.gson.JsonParseException) {
            TextHelper.logSdkError("fromStream JsonParseException! ", e.message, "JsonUtil")
            null
        } catch (e: Exception) {
            TextHelper.logSdkError("fromStream Exception! ", e.message, "JsonUtil")
            null
        }
    }

    /**
     * 将对象序列化为JSON字符串
     * @param value 待序列化对象
     * @return JSON格式字符串
     */
    @JvmStatic
    fun toJson(value: Any?): String {
        // null gives an empty string rather than the text null. toFile relies on an empty result
        // to mean that nothing could be serialized.
        if (value == null) return ""
        try {
            // Only JsonIOException is caught here; other runtime errors raised by Gson reach the
            // caller.
            return gson.toJson(value)
        }
        catch (e: JsonIOException) {
            SdkLog.e("JsonUtil", "toJson $value JsonIOException! ${e.message}")
            return ""
        }
    }

    /**
     * 将对象序列化为美化JSON字符串
     * @param value 待序列化对象
     * @return 带缩进和换行的JSON字符串
     */
    @JvmStatic
    fun toPrettyJson(value: Any?): String {
        if (value == null) return ""
        try {
            // Uses the same conversion with indentation and line breaks, so a map of a to 1 comes
            // out over three lines instead of as {"a":1}.
            return prettyGson.toJson(value)
        }
        catch (e: JsonIOException) {
            SdkLog.e("JsonUtil", "toPrettyJson $value JsonIOException! ${e.message}")
            return ""
        }
    }

    /**
     * 将对象保存到文件
     */
    fun toFile(value: Any?, filePath: String): Boolean {
        if (value == null) {
            return false
        }
        // The pretty form is what gets written to disk, so saved files are indented and readable.
        val json = toPrettyJson(value)
        if (json.isEmpty()) {
            SdkLog.e("JsonUtil", "toFile $value json is empty!")
            return false
        }
        return try {
            val file = File(filePath)
            // An existing file is deleted first, and FileOutputStream below creates it again and
            // writes from the start. The results of createNewFile and delete are not checked, so a
            // problem there only surfaces when the stream is opened.
            if (!file.exists()) {
                file.createNewFile()
            }
            else {
                file.delete()
            }
            FileOutputStream(file).use { fos ->
                OutputStreamWriter(fos, "UTF-8").use { writer ->
                    writer.write(json)
                    writer.flush()
                }
            }
            // true is reached only after the writer and the stream have both closed without
            // throwing.
            true
        }
        catch (e: SecurityException) {
            // SecurityException is not an IOException, so file access denied by a security check
            // needs its own catch.
            SdkLog.eMask("JsonUtil", "toFile $value -> $filePath SecurityException! ${e.message}")
            false
        }
        catch (e: IOException) {
            SdkLog.eMask("JsonUtil", "toFile $value -> $filePath IOException! ${e.message}")
            false
        }
        catch (e: Exception) {
            SdkLog.eMask("JsonUtil", "toFile $value -> $filePath Exception! ${e.message}")
            false
        }
    }
}

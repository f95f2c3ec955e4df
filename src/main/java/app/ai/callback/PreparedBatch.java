/*
 * Immutable holder that pairs a JSON payload with the messages it came from, a gzip flag and the
 * upload attributes.
 */
package app.ai.callback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * 批量消息上传实体类
 * @param attributes 上传带的属性
 * @param isGzipEncrypt 是否gZip 加密
 */
public final class PreparedBatch {
        public final HashMap attributes;
        public final boolean isGzipEncrypt;
        public final ArrayList messages;
        public final JSONArray payload;

    /**
     * Arguments come in the order payload, messages, flag, attributes, which differs from the
     * order of the fields.
     */
    public PreparedBatch(JSONArray payload, ArrayList messages, boolean isGzipEncrypt,HashMap<String,String> attributes) {
        this.attributes = attributes;
        this.isGzipEncrypt = isGzipEncrypt;
        this.messages = messages;
        this.payload = payload;
    }

}

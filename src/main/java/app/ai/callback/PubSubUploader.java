/*
 * Publishes queued messages over HTTP in groups, then removes the sent rows from local storage.
 * groupAndUpload splits a batch by project id and then by topic and hands each group to
 * uploadGroup. uploadGroup copies the attribute maps, has buildMessages merge messages with equal
 * attributes into gzip-compressed, encrypted, Base64 payloads, and sends them through
 * publishBatch. On success it deletes the sent rows from AbilityNode or PubSubManager storage,
 * chosen by the persistence flag, and recordUploadSuccess counts same-day events per app id. On a
 * 404 naming the project or topic, the whole group is deleted from otps_events. publishBatch
 * updates the shared DelegateHolder token counters and retries once on 401.
 */
package app.ai.callback;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import admonitor.AdMonitorUploadScheduler;
import app.ai.format.TextHelper;
import app.channel.ChannelSender;
import app.config.PubSubConfigManager;
import app.database.AppDataDbHelper;
import app.log.OneTrackUtil;
import app.log.RegionRules;
import app.net.HttpClient;
import app.net.HttpResponse;
import app.security.AppIdProvider;
import app.util.Base64Util;
import app.security.ConfigHolder;
import crypto.Crypto;
import widget.DelegateHolder;
import widget.PubSubToken;

/**
 * PS SDK 上传调度类
 */
public abstract class PubSubUploader {
    /**
     * Created once by ensureHandler. It is volatile so the double-checked null test sees a fully
     * built Handler from other threads.
     */
    public static volatile Handler handler;

    /**
     * Filled on the first publish from RegionRules.getConfig(urlBytes) and reused after that; it
     * stays empty until then.
     */
    public static String baseUrl = "";
    /**
     * Input passed to RegionRules.getConfig to resolve baseUrl.
     */
    public static final byte[] urlBytes = {
            (byte) 104, (byte) 116, (byte) 116, (byte) 112, (byte) 115, (byte) 58, (byte) 47,
            (byte) 47, (byte) 112, (byte) 117, (byte) 98, (byte) 115, (byte) 117, (byte) 98,
            (byte) 46, (byte) 103, (byte) 111, (byte) 111, (byte) 103, (byte) 108, (byte) 101,
            (byte) 97, (byte) 112, (byte) 105, (byte) 115, (byte) 46, (byte) 99, (byte) 111,
            (byte) 109
    };

    /**
     * 执行上传数据
     *
     * @param amsDispenseTask 消息数据
     * @param tokenBean 上传token
     * @param persistence 是否持久化上传
     */
    public static void groupAndUpload(AdMonitorUploadScheduler amsDispenseTask,PubSubToken tokenBean,boolean persistence){
        // A Throwable while uploading one group is logged and the remaining groups are still
        // uploaded. A Throwable during grouping is logged and ends the batch.
        try {
            // Unchecked cast: the payload must be an ArrayList of PSMessage, otherwise the
            // ClassCastException is caught by the outer handler and nothing is uploaded.
            ArrayList<PSMessage> psMessages = (ArrayList<PSMessage>) amsDispenseTask.payload;
            //按projectID分组
            Map<String, List<PSMessage>> messagesByProjectID = new HashMap<>();
            String projectID;
            List<PSMessage> messagesList;
            // Maps each project id to its messages in input order; a null project id becomes its
            // own key. Example: messages (p1,t1), (p2,t1), (p1,t2) give p1 → first and third, p2 →
            // second.
            for (int i = 0;i<psMessages.size();i++){
                PSMessage psEvent = psMessages.get(i);
                projectID = psEvent.mProjectID;
                messagesList = messagesByProjectID.get(projectID);
                if (messagesList == null){
                    messagesList = new ArrayList<>();
                    messagesByProjectID.put(projectID,messagesList);
                }
                messagesList.add(psEvent);
            }
            //按 topic 分组，上传数据
            String topic;
            Map<String, List<PSMessage>> messagesByTopic;
            // HashMap iteration means projects, and topics below, are uploaded in no fixed order.
            for (Map.Entry<String, List<PSMessage>> entry : messagesByProjectID.entrySet()) {
                projectID = entry.getKey();
                messagesList = entry.getValue();
                if (messagesList == null || messagesList.size() == 0){
                    continue;
                }
                messagesByTopic = new HashMap<>();
                for (int i = 0; i < messagesList.size(); i++) {
                    PSMessage psEvent = messagesList.get(i);
                    topic = psEvent.mTopic;
                    List<PSMessage> eventList = messagesByTopic.get(topic);
                    if (eventList == null){
                        eventList = new ArrayList<>();
                        messagesByTopic.put(topic,eventList);
                    }
                    eventList.add(psEvent);
                }
                //上传数据
                for (Map.Entry<String, List<PSMessage>> topicEntry : messagesByTopic.entrySet()) {
                    topic = topicEntry.getKey();
                    messagesList = topicEntry.getValue();
                    if (messagesList == null || messagesList.size() == 0){
                        continue;
                    }
                    try {
                        boolean success = uploadGroup(projectID, topic, messagesList, tokenBean, persistence);
                        //记录上传成功的数据
                        if (success){
                            recordUploadSuccess(messagesList);
                        }
                    } catch (Throwable t) {
                        OneTrackUtil.logError("PSUploadDispense", "upload group failed, e=" + t);
                    }
                }
            }
        } catch (Throwable t) {
            OneTrackUtil.logError("PSUploadDispense", "groupAndUpload failed, e=" + t);
        }
    }


    /**
     * Publishes one project/topic group and returns true only when publishBatch succeeded. On
     * success it deletes the stored rows that were sent. When publishBatch reports an invalid
     * project or topic, it deletes every row of the group from otps_events instead.
     */
    public static boolean uploadGroup(String projectID, String topic, List<PSMessage> messagesList, PubSubToken tokenBean, boolean persistence) {
        if (messagesList.size() <= 0) {
            return false;
        }
        // Copies taken before buildMessages changes the attribute maps in place.
        ArrayList<Map<String, String>> originals = new ArrayList<>();
        for (PSMessage message : messagesList) {
            originals.add(message.mAttributes == null ? null : new HashMap<String, String>(message.mAttributes));
        }
        // buildMessages returns null for missing credentials; publishBatch treats null as failure,
        // so nothing is deleted.
        ArrayList<PSMessage> list = buildMessages(messagesList);
        PubSubToken config = tokenBean;
        // After a 401, publishBatch sets tokenInvalid on the bean it used. When that is the
        // caller's bean, later groups of the same batch fetch a new one here.
        if (tokenBean.tokenInvalid) { // AccessToken过期，则重新获取
            OneTrackUtil.logDebug("PSUploadDispense", "token is inValid,need get new");
            config = PubSubConfigManager.getInstance().getTokenBean();
        }
        UploadResult result = publishBatch(config, projectID, topic, list);
        OneTrackUtil.logDebug("PSUploadDispense", "uploadGzipEncryptData success:" + result.success);
        if (result.success) { // 上传成功
            ArrayList<Long> ids = new ArrayList<>();
            for (int i = 0; i < messagesList.size(); i++) {
                // Index i of originals lines up with messagesList. Example: original {k:v}, sent
                // as {k:v, pub_gzipencrypt:true, pub_sid:S}, matches and is deleted. A message
                // with null attributes was never in the request but is still listed. A group that
                // buildMessages skipped has no match and stays stored.
                if (originals.get(i) == null || wasSent(originals.get(i), list)) {
                    ids.add(messagesList.get(i).mId);
                }
            }
            int deletedCount = 0;
            // The persistence flag picks the store: AbilityNode rows for persistent uploads,
            // PubSubManager events otherwise.
            if (persistence) {
                deletedCount = AbilityNode.getInstance().deleteByIds(ids);
            } else {
                deletedCount = PubSubManager.getInstance().deleteEventsById(ids);
            }
            OneTrackUtil.logDebug("PSUploadDispense", "uploadGzipEncryptData deleted:" + deletedCount);
            return true;
        } else {
            // Invalid project or topic: the whole group is removed from PubSubManager's
            // otps_events table whatever the persistence flag. The counter updates happen inside
            // the same dbHelper lock.
            if (result.invalidTopic) {
                PubSubManager.getInstance();
                AppDataDbHelper dbHelper = PubSubManager.dbHelper;
                int deleted = 0;
                synchronized (dbHelper) {
                    if (messagesList.size() != 0) {
                        try {
                            SQLiteDatabase writableDatabase = PubSubManager.dbHelper.getWritableDatabase();
                            // Only a size hint for the builder: digits of the first id plus one,
                            // per id, plus 16. Example: first id 12345 and 3 messages give 6*3+16
                            // = 34; longer ids just grow the builder.
                            int capacity = (Long.toString(messagesList.get(0).mId).length() + 1) * messagesList.size() + 16;
                            StringBuilder where = new StringBuilder(capacity);
                            where.append("_id");
                            where.append(" in (");
                            int size = messagesList.size();
                            boolean hasIds = false;
                            // Builds the id list without a trailing comma. Example: ids 7, 8, 9
                            // give _id in (7,8,9).
                            for (int i = 0; i < size; i++) {
                                if (i == size - 1) {
                                    where.append(messagesList.get(i).mId);
                                } else {
                                    where.append(messagesList.get(i).mId);
                                    where.append(",");
                                }
                                hasIds = true;
                            }
                            where.append(")");
                            if (hasIds) {
                                OneTrackUtil.logDebug("PubSubEventManager", "*** *** deleted invalid events sb id " + where.toString());
                                deleted = writableDatabase.delete("otps_events", where.toString(), null);
                                OneTrackUtil.logDebug("PubSubEventManager", "*** *** deleted invalid events count " + deleted);
                                // Only a positive delete count lowers eventCount by that amount
                                // and then re-reads the oldest timestamp and the database size.
                                if (deleted > 0) {
                                    OneTrackUtil.logDebug("PubSubEventManager", "delete invalid events success, remains=" + PubSubManager.eventCount.addAndGet(-deleted));
                                    long oldest = PubSubManager.queryOldestTimestamp();
                                    PubSubManager.oldestTimestamp.set(oldest);
                                    PubSubManager.refreshDbSize();
                                } else {
                                    OneTrackUtil.logDebug("PubSubEventManager", "delete invalid events failed, remains=" + PubSubManager.eventCount.get());
                                }
                                // Runs whether or not rows were removed, so the empty state
                                // follows the current eventCount.
                                PubSubManager.updateEmptyState(PubSubManager.eventCount.get() == 0L);
                            }
                        } catch (Exception e) {
                            OneTrackUtil.logError("PubSubEventManager", "delete invalid events, e=" + e);
                            deleted = 0;
                        }
                    }
                }
                OneTrackUtil.logDebug("PSUploadDispense", "projectID:" + projectID + ",topic:" + topic + "projectOrTopicInvalid, deleted:" + deleted);
            }
        }
        return false;
    }

    /**
     * True when some sent message's attributes equal the original plus the two keys buildMessages
     * adds: pub_gzipencrypt=true and that message's own pub_sid. Because buildMessages groups by
     * equal attribute maps, this tells whether the original's group went into the request. A null
     * map or null list gives false.
     */
    private static boolean wasSent(Map<String, String> original, List<PSMessage> sent) {
        if (original == null || sent == null) {
            return false;
        }
        for (PSMessage message : sent) {
            Map<String, String> expected = new HashMap<>(original);
            expected.put("pub_gzipencrypt", "true");
            expected.put("pub_sid", (String) message.mAttributes.get("pub_sid"));
            if (expected.equals(message.mAttributes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 分组加密并填充内容
     */
    private static ArrayList<PSMessage> buildMessages(List<PSMessage> messagesList) {
        // Returns null when credentials are missing. Otherwise it returns one encrypted PSMessage
        // per distinct attribute map, which may be an empty list if every group fails.
        if (messagesList.size() == 0) {
            OneTrackUtil.logDebug("PSUploadDispense", "messages is empty, return null");
            return null;
        }
        // Keys are the messages' own attribute maps, so messages whose maps are equal by content
        // share one JSON array of data strings. Example: attributes {a:1}, {a:1}, {a:2} give two
        // arrays, holding two strings and one string.
        Map<Map<String, String>, JSONArray> messagesByAttribute = new HashMap<>();
        ArrayList<PSMessage> result = new ArrayList<>();
        //获取配置信息，有效的配置信息才能执行加密。
        JSONObject configJson = ConfigHolder.cachedConfig;
        ConfigHolder configHolder = AppIdProvider.instance;
        // getAppCredentials supplies the public key at index 0 and the sid at index 1.
        String sid = configHolder.getAppCredentials()[1];
        String publicKey = configHolder.getAppCredentials()[0];
        if (TextUtils.isEmpty(sid) || TextUtils.isEmpty(publicKey)) {
            //云控失效，不用加密
            return null;
        }
        try {
            for (PSMessage message : messagesList) {
                // Messages without attributes are left out of every group and never sent.
                if (message.mAttributes == null) {
                    continue;
                }
                JSONArray jsonArray = messagesByAttribute.get(message.mAttributes);
                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                    messagesByAttribute.put(message.mAttributes, jsonArray);
                }
                jsonArray.put(message.mData);
            }
            for (Map.Entry<Map<String, String>, JSONArray> entry : messagesByAttribute.entrySet()) {
                final Map<String, String> attributes = entry.getKey();
                // 统一规范 gzip 压缩的标记
                attributes.put("pub_gzipencrypt", "true");
                attributes.put("pub_sid", sid);
                JSONArray value = entry.getValue();
                if (value == null || value.length() == 0) {
                    OneTrackUtil.logWarn("PSUploadDispense", "value is null, continue!");
                    continue;
                }
                // Per group: JSON array text, then gzip, then Crypto.encrypt with the
                // Base64-decoded public key, then Base64 text, which becomes the new mData.
                byte[] zipData = ChannelSender.gzip(value.toString());
                if (zipData != null && zipData.length != 0) {
                    OneTrackUtil.logDebug("PSUploadDispense", "zip before : " + value.toString().length() + ", zip after : " + zipData.length);
                    byte[] encryptData = Crypto.encrypt(zipData, Base64Util.decode(publicKey));
                    if (encryptData == null || encryptData.length == 0) {
                        OneTrackUtil.logWarn("PSUploadDispense", "encryptData is null, continue!");
                        // A skipped group is left out of the request. uploadGroup deletes only
                        // the ids of messages that were sent.
                        continue;
                    }
                    String encodeData = Base64Util.encode(encryptData);
                    // Built messages carry id and timestamp -1 and no project or topic;
                    // publishBatch takes project and topic from its own arguments for the URL.
                    PSMessage newMessage = new PSMessage(-1, null, null, encodeData, attributes, -1);
                    result.add(newMessage);
                } else {
                    OneTrackUtil.logWarn("PSUploadDispense", "zipData is null, continue!");
                }
            }
        } catch (Exception e) {
            // An exception ends the loop, but the groups built so far are still returned and sent.
            OneTrackUtil.logDebug("PSUploadDispense", "sortByAttribute error: " + e.getMessage());
        }
        return result;
    }

    /**
     * Public entry point that allows one retry after a 401.
     */
    public static UploadResult publishBatch(PubSubToken tokenBean, String projectID, String topic, ArrayList<PSMessage> messages) {
        return publishBatch(tokenBean, projectID, topic, messages, true);
    }

    private static UploadResult publishBatch(PubSubToken tokenBean, String projectID, String topic, ArrayList<PSMessage> messages, boolean retryOn401) {
        try {
            // A missing token, project, topic or message list fails without a request, with
            // invalidTopic false.
            if (tokenBean == null || TextUtils.isEmpty(tokenBean.token) || TextUtils.isEmpty(projectID) || TextUtils.isEmpty(topic) || messages == null || messages.size() == 0) {
                OneTrackUtil.logDebug("PSUploadDispense", "token or data is null,return false");
                return new UploadResult(false, false);
            }

            if (TextUtils.isEmpty(baseUrl)) {
                baseUrl = RegionRules.getConfig(urlBytes); // 初始化url，避免多处使用
            }
            // Example: projectID p1 and topic t1 give baseUrl + /v1/projects/p1/topics/t1:publish.
            String url = baseUrl + "/v1/projects/" + projectID + "/topics/" + topic + ":publish";

            HttpResponse httpResponse = HttpClient.post(url, buildPublishBody(messages), tokenBean.token);
            if (httpResponse != null) {
                int statusCode = httpResponse.statusCode;
                // A 401 retries once with a force-refreshed token. A 401 on that retry is a plain
                // failure.
                if (statusCode == 401) { // accessToken 过期了，需要更新
                    tokenBean.tokenInvalid = true;
                    DelegateHolder holder = DelegateHolder.getInstance2();
                    // invalidCount counts 401s since the last 200, across calls, and only the
                    // second and later ones call addFailedCount. Example: a first 401 makes it 1;
                    // the retry's 401 makes it 2 and adds a failure.
                    if (++DelegateHolder.invalidCount >= 2) {
                        holder.addFailedCount();
                    }
                    holder.saveTokenState();
                    if (retryOn401) {
                        PubSubToken newBean = PubSubConfigManager.getInstance().forceRefreshToken();
                        return publishBatch(newBean, projectID, topic, messages, false);
                    }
                } else if (statusCode == 404) { // topic 不存在或者project 不存在
                    // Only a NOT_FOUND body whose error message names this project id or topic
                    // reports invalidTopic. Any other 404 is an ordinary failure, so the messages
                    // stay stored.
                    if ("NOT_FOUND".equals((String) httpResponse.responseBody) && !TextUtils.isEmpty((String) httpResponse.errorMessage)) {
                        if (((String) httpResponse.errorMessage).contains(projectID) || ((String) httpResponse.errorMessage).contains(topic)) { //项目id 或者topic 不存在
                            return new UploadResult(false, true);
                        }
                    }
                } else if (statusCode == 200) { // publish 成功
                    // Success clears the counters that 401s raise, so the next 401 starts counting
                    // from zero again.
                    DelegateHolder holder = DelegateHolder.getInstance2();
                    DelegateHolder.failedCount = 0;
                    DelegateHolder.invalidCount = 0;
                    DelegateHolder.nextRequestTime = 0L;
                    holder.saveTokenState();
                    return new UploadResult(true, false);
                }
            }
        } catch (Exception e) {
            // Exceptions, a null response and status codes other than 200, 401 and 404 all end as
            // a plain failure with invalidTopic false.
            OneTrackUtil.logErrorWithThrowable("PSUploadDispense", "Exception while uploading ", e);
        }
        //上传失败
        return new UploadResult(false, false);
    }


    /**
     * Produces {"messages":[{"attributes":{...},"data":"..."}]} with entries in list order. The
     * attributes object is omitted for a null map, and entries with an empty key are dropped. A
     * null list or a JSON error gives an empty string.
     */
    public static String buildPublishBody(ArrayList<PSMessage> messages) {
        try {
            if (messages == null) {
                return "";
            }

            JSONObject body = new JSONObject();
            JSONArray messagesArray = new JSONArray();
            for (PSMessage message : messages) {
                JSONObject jsonMessage = new JSONObject();
                Map<String, String> attributes = message.mAttributes;
                if (attributes != null) {
                    JSONObject attrs = new JSONObject();
                    for (Map.Entry<String, String> entry : attributes.entrySet()) {
                        if (!TextUtils.isEmpty(entry.getKey())) {
                            attrs.put(entry.getKey(), entry.getValue());
                        }
                    }
                    jsonMessage.put("attributes", attrs);
                }
                jsonMessage.put("data", message.mData);
                messagesArray.put(jsonMessage);
            }
            body.put("messages", messagesArray);
            return body.toString();
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Counts, per app_id, the messages whose data holds an H object with a non-empty event and an
     * e_ts on the same day per OneTrackUtil.isSameDay. Each count is then passed with its app id
     * to f_2.g. Example: two of today's events from app a and one of yesterday's from app b give a
     * → 2 only.
     */
    public static void recordUploadSuccess(List<PSMessage> messagesList){
        try{
            //记录uploadSuccessCount 到db
            Map<String, Integer> messageCount = new HashMap<>();
            JSONObject jsonObject;
            String event = "";
            String packageName = "";
            for (PSMessage psMessage : messagesList){
                // Data that is not a JSON object throws here, and the outer catch then drops the
                // counts for the whole list.
                jsonObject = new JSONObject(psMessage.mData).optJSONObject("H");
                if (jsonObject == null) {
                    continue;
                }
                event = jsonObject.optString("event");
                if (TextUtils.isEmpty(event) || !OneTrackUtil.isSameDay(jsonObject.optLong("e_ts",0))) {
                    continue;
                }
                packageName = jsonObject.optString("app_id");
                // Events without app_id are counted under the empty string, since optString
                // returns "" for a missing key.
                Integer count = messageCount.get(packageName) == null ? 0 : messageCount.get(packageName);
                count = count + 1;
                messageCount.put(packageName, count);
            }
            if (messageCount.size() == 0) {
                return;
            }
            for (String appId : messageCount.keySet()) {
                Integer count = messageCount.get(appId);
                androidx.databinding.f_2.g(count, appId, "", "up", "");

            }
        }catch (Exception ex){
            OneTrackUtil.logErrorWithThrowable("PSUploadDispense", "recordUploadSuccessStatsToDb exception ", ex);
        }
    }
    /**
     * Double-checked lazy start of a single onetrack_app_config thread. Tasks from executeTask run
     * on it one at a time, in the order they were posted.
     */
    public static void ensureHandler() {
        if (handler == null) {
            synchronized (PubSubUploader.class) {
                if (handler == null) {
                    HandlerThread ht = new HandlerThread("onetrack_app_config"); // 单线程串行
                    ht.start();
                    handler = new Handler(ht.getLooper());
                }
            }
        }
    }
    /**
     * A failure to start the thread or post the task is logged and not thrown, so the task is
     * dropped.
     */
    public static void executeTask(Runnable task) {
        try {
            ensureHandler();
            handler.post(task);
        } catch (Throwable t) {
            TextHelper.logThrowable(t, new StringBuilder("execute failed, "), "AppConfigExecutor");
        }
    }


}

/*
 * Runs one upload pass per message, where the message's what is the event priority. A pass is
 * skipped when no telemetry base url is set or the network is down. Otherwise it claims
 * workerRunning, fetches a batch from EventManager and posts its messages as an "events" JSON
 * array to uploadUrl(). Only an HTTP 200 deletes the batch's ids, and a batch that is not
 * persistent then queues the same priority again, so stored rows drain one batch after another.
 */
package app.ai.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

import app.context.AppUtil;
import app.log.ConfigHelper;
import app.log.OneTrackUtil;
import app.net.HttpClient;
import app.net.HttpResponse;

/**
 * The upload worker of the upload channel queue. Message what = event priority: one batch of that
 * priority is posted to the telemetry endpoint and removed from EventManager once the server
 * answers 200; while more rows remain the next batch follows.
 */
public final class WorkerHandler extends Handler {
    public int workerTimeout;
    public AtomicBoolean workerRunning;

    public WorkerHandler(Looper looper) {
        super(looper);
    }

    /** Where events are posted: the telemetry base url (ConfigHelper) plus the upload path. */
    public static String uploadUrl() {
        return ConfigHelper.buildUrl(ConfigHelper.getBaseUrl(), "/track/v4");
    }

    @Override
    public void handleMessage(Message msg) {
        int priority = msg.what;
        if (android.text.TextUtils.isEmpty(ConfigHelper.getBaseUrl())) {
            OneTrackUtil.logDebug("UploaderEngine", "no telemetry server set, skip upload");
            return;
        }
        if (!AppUtil.isNetworkConnected()) {
            OneTrackUtil.logDebug("UploaderEngine", "network is unconnected, skip upload");
            return;
        }
        // Claims the shared flag, and if another pass already holds it, this message is dropped
        // rather than requeued. A null flag means there is no such guard.
        if (workerRunning != null && !workerRunning.compareAndSet(false, true)) {
            return;
        }
        try {
            MessageBatch batch = EventManager.getInstance().getBatch(priority);
            if (batch == null || batch.ids.isEmpty()) {
                return;
            }
            JSONArray events = new JSONArray();
            for (Object data : batch.messages) {
                try {
                    // A message that parses as a JSON object goes in as an object. Anything else,
                    // including a non-string whose cast throws, goes in as the raw value.
                    events.put(new JSONObject((String) data));
                } catch (Exception e) {
                    events.put(data);
                }
            }
            JSONObject body = new JSONObject();
            body.put("events", events);
            HttpResponse response = HttpClient.post(uploadUrl(), body.toString(), (String) null);
            // A null response or any status other than 200 keeps the batch stored, so a later
            // message retries it.
            boolean sent = response != null && response.statusCode == 200;
            OneTrackUtil.logDebug("UploaderEngine", "upload priority " + priority + " count " + batch.ids.size() + " sent " + sent);
            if (sent) {
                EventManager.getInstance().deleteByIds(batch.ids);
                if (!batch.persistent) {
                    // Queued with no delay so the next batch follows at once; a persistent batch
                    // ends the chain.
                    sendEmptyMessage(priority);
                }
            }
        } catch (Exception e) {
            OneTrackUtil.logError("UploaderEngine", "upload error: " + e);
        } finally {
            // Reached only after the flag was claimed, so it is released on every path, including
            // the empty-batch return and any exception.
            if (workerRunning != null) {
                workerRunning.set(false);
            }
        }
    }
}

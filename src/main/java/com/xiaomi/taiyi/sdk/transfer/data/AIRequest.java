package com.xiaomi.taiyi.sdk.transfer.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A request to the AI service: the api it is for, a per-process unique id, the caller's headers
 * and the body. The create*Request factories (also on CREATOR) mark what the request goes to.
 */
public final class AIRequest extends AITransfer {
    private static final AtomicLong SEQUENCE = new AtomicLong(0);
    private static final String TYPE = "ai_request_type";

    private final String api;
    private final String requestId;

    private AIRequest(String api, AIHeaders headers, AIBody body) {
        super(headers, body);
        this.api = api == null ? "" : api;
        this.requestId = headers.getPid() + ":" + SEQUENCE.incrementAndGet();
    }

    private AIRequest(Parcel in) {
        super(in);
        this.api = in.readString();
        this.requestId = in.readString();
    }

    public static final Creator CREATOR = new Creator();

    public String getApi() {
        return api;
    }

    public String getRequestId() {
        return requestId;
    }

    /** "uid:pid" of the caller. */
    public String getUidPid() {
        return headers.getUid() + ":" + headers.getPid();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(api);
        dest.writeString(requestId);
    }

    @Override
    public String toString() {
        return "AIRequest(" + api + ", " + headers.getString(TYPE, "") + ", " + headers.getPackageName() + ", " + requestId + ")";
    }

    public static final class Creator implements Parcelable.Creator<AIRequest> {
        private AIRequest create(Context context, String api, String type) {
            AIHeaders headers = new AIHeaders(context);
            headers.putString(TYPE, type);
            return new AIRequest(api, headers, new AIBody());
        }

        /** A request to an ability (execute, post, bind, load). */
        public AIRequest createAbilityRequest(Context context, String api) {
            AIRequest request = create(context, api, "ability");
            // The service reads the ability's api from the headers (the load's ai_load event).
            request.headers.setAbilityApi(request.api);
            return request;
        }

        /** A query to the open provider. */
        public AIRequest createProviderRequest(Context context) {
            return create(context, "", "provider");
        }

        public AIRequest createProviderRequest(Context context, String api) {
            return create(context, api, "provider");
        }

        /** The request that binds and authorizes a process service. */
        public AIRequest createServiceRequest(Context context) {
            return create(context, "", "service");
        }

        /** A request to the download service. */
        public AIRequest createDownloadRequest(Context context) {
            return create(context, "", "download");
        }

        @Override
        public AIRequest createFromParcel(Parcel in) {
            return new AIRequest(in);
        }

        @Override
        public AIRequest[] newArray(int size) {
            return new AIRequest[size];
        }
    }
}

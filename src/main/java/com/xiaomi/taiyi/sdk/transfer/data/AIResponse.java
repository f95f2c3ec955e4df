package com.xiaomi.taiyi.sdk.transfer.data;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.taiyi.sdk.transfer.core.IAIAbility;

/**
 * The answer to an AIRequest: a code (0 is success), headers, body and, for a load, the ability
 * binder. create(request) answers with the request's headers; create(context, request) answers
 * with the headers of the answering process.
 */
public final class AIResponse extends AITransfer {
    private int code;
    private IAIAbility ability;

    private AIResponse(AIHeaders headers, AIBody body) {
        super(headers, body);
    }

    private AIResponse(Parcel in) {
        super(in);
        this.code = in.readInt();
        IBinder binder = in.readStrongBinder();
        this.ability = binder == null ? null : IAIAbility.Stub.asInterface(binder);
    }

    public static final Creator CREATOR = new Creator();

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public IAIAbility getAbility() {
        return ability;
    }

    public void setAbility(IAIAbility ability) {
        this.ability = ability;
    }

    public boolean isSuccessful() {
        return code == 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(code);
        dest.writeStrongBinder(ability == null ? null : ability.asBinder());
    }

    @Override
    public String toString() {
        return "AIResponse(" + code + ", " + headers.getAbilityApi() + ", " + headers.getAbilityName() + ")";
    }

    public static final class Creator implements Parcelable.Creator<AIResponse> {
        /** A response that carries a copy of the request's headers. */
        public AIResponse create(AIRequest request) {
            AIResponse response = new AIResponse(request.getHeaders().copy(), new AIBody());
            response.headers.setAbilityApi(request.getApi());
            return response;
        }

        public AIResponse create(AIRequest request, int code) {
            AIResponse response = create(request);
            response.code = code;
            return response;
        }

        /** A response with the headers of the answering process. */
        public AIResponse create(Context context) {
            return new AIResponse(new AIHeaders(context), new AIBody());
        }

        /** A response with the headers of the answering process, for the request's api and client. */
        public AIResponse create(Context context, AIRequest request) {
            AIResponse response = create(context);
            AIHeaders from = request.getHeaders();
            response.headers.setAbilityApi(request.getApi());
            response.headers.setAbilityName(from.getAbilityName());
            response.headers.setClientId(from.getClientId());
            response.headers.setMethod(from.getMethod());
            return response;
        }

        @Override
        public AIResponse createFromParcel(Parcel in) {
            return new AIResponse(in);
        }

        @Override
        public AIResponse[] newArray(int size) {
            return new AIResponse[size];
        }
    }
}

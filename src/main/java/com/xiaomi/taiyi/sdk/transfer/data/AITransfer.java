/*
 * Subclasses are built either from ready parts or from a Parcel. The Parcel constructor must read
 * exactly what writeToParcel wrote, so anything a subclass adds to the parcel has to come after
 * the body.
 */
package com.xiaomi.taiyi.sdk.transfer.data;

import android.os.Parcel;
import android.os.Parcelable;

/** What a request and a response share: headers and body, written in that order. */
public abstract class AITransfer implements Parcelable {
    protected final AIHeaders headers;
    protected final AIBody body;

    protected AITransfer(AIHeaders headers, AIBody body) {
        this.headers = headers;
        this.body = body;
    }

    protected AITransfer(Parcel in) {
        this.headers = AIHeaders.CREATOR.createFromParcel(in);
        this.body = AIBody.CREATOR.createFromParcel(in);
    }

    public AIHeaders getHeaders() {
        return headers;
    }

    public AIBody getBody() {
        return body;
    }

    @Override
    public int describeContents() {
        // Tells Android that the parcel may carry file descriptors.
        return CONTENTS_FILE_DESCRIPTOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        headers.writeToParcel(dest, flags);
        body.writeToParcel(dest, flags);
    }
}

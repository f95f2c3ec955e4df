/*
 * Value object for one message to publish. Its fields are final, but the constructor keeps the
 * attributes map as given, so later changes to that map show through mAttributes.
 * PubSubUploader.buildMessages adds keys to such maps in place.
 */
package app.ai.callback;

import java.util.Map;

/**
 * 上传实体类
 */
public final class PSMessage {
    public final long mId;
    public final String mProjectID;
    public final String mTopic;
    public final String mData;
    public final Map mAttributes;
    public final long mTimestamp;

    public PSMessage(long id, String projectID, String topic, String data, Map attributes,
            long timestamp) {
        mId = id;
        mProjectID = projectID;
        mTopic = topic;
        mData = data;
        mAttributes = attributes;
        mTimestamp = timestamp;
    }

    /**
     * Prints every field, with attributes shown through the map's own toString.
     */
    @Override
    public final String toString() {
        return "PSMessage{" +
                "mId=" + mId +
                ", mProjectID='" + mProjectID + '\'' +
                ", mTopic='" + mTopic + '\'' +
                ", mData='" + mData + '\'' +
                ", mAttributes=" + mAttributes +
                ", mTimestamp=" + mTimestamp +
                '}';
    }
}

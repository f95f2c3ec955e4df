/*
 * Holds a list of PSMessage objects together with an id list and a persistent flag; the
 * no-argument constructor leaves the lists null and the flag false.
 */
package app.ai.callback;

import java.util.ArrayList;

/**
 * 批量消息上传实体类
 */
public final class MessageBatch {
    public boolean persistent;
    public ArrayList ids;
    public ArrayList<PSMessage> messages;

    public MessageBatch() {
    }

    public MessageBatch(ArrayList<PSMessage> messages, ArrayList ids, boolean persistent) {
        this.messages = messages;
        this.ids = ids;
        this.persistent = persistent;
    }


}

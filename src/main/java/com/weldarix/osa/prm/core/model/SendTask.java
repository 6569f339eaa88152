package com.weldarix.osa.prm.core.model;

import com.weldarix.osa.prm.core.BaseTaskHandler;
import com.weldarix.osa.prm.kmpp.transaction.Transaction;

/**
 * 发送事务
 */

public final class SendTask {

    /**
     * The id and owner are fixed at construction; state starts at 0 until set.
     */
    private int id;
    private int state;
    private Object payload;
    /**
     * The content is the transaction this task sends; payload can be any object, and the caller
     * must know its type.
     */
    private Transaction content;
    private BaseTaskHandler owner;

    /**
     * ctor
     *
     * @param owner
     * @param id
     */
    public SendTask(BaseTaskHandler owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    /**
     * @return the state
     */
    public final int getState() {
        return this.state;
    }

    /**
     * @param payload the payload to set
     */
    public final void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * @param content the content to set
     */
    public final void setContent(Transaction content) {
        this.content = content;
    }

    /**
     * @param state the state to set
     */
    public final void setState(int state) {
        this.state = state;
    }

    /**
     * @return the payload
     */
    public final Object getPayload() {
        return this.payload;
    }

    /**
     * @return the content
     */
    public final Transaction getContent() {
        return this.content;
    }

    /**
     * @return the owner
     */
    public final BaseTaskHandler getOwner() {
        return this.owner;
    }

    /**
     * @return the id
     */
    public final int getId() {
        return id;
    }


}

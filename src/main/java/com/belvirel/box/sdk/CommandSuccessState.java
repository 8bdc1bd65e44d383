/*
 * Holds three completion flags for one device's command and answers queries by a three-character
 * code whose positions stand for read, write and notify.
 */
package com.belvirel.box.sdk;

import java.io.Serializable;

public final class CommandSuccessState implements Serializable {

    private boolean read;

    private boolean write;

    private boolean notify;

    /**
     * Clears all three flags together, so later checks report nothing until new completions are
     * recorded.
     */
    public final void reset() {
        this.read = false;
        this.write = false;
        this.notify = false;
    }

    public final void setNotify(final boolean notify) {
        this.notify = notify;

    }

    public final boolean isSuccess(final String notifyResultValue) {
        //read
        if ("100".equals(notifyResultValue)) {
            return this.read;
        }
        //write
        if ("010".equals(notifyResultValue)) {
            return this.write;
        }
        //notify
        if ("001".equals(notifyResultValue)) {
            return this.notify;
        }
        //write and notify
        if ("011".equals(notifyResultValue) && this.notify && this.write) {
            return true;
        }
        return false;
    }

    public final void setWrite(final boolean write) {
        this.write = write;
    }


}

/*
 * Passes the Gmail sync handler unchanged to the shared tasks job adapter.
 */
package com.brivirix.hd3.engine.adapter;

import com.brivirix.hd3.engine.gmail.GmailSyncHandler;

public class GmailTasksJobSyncAdapter extends TasksJobSyncAdapter {

    public GmailTasksJobSyncAdapter(GmailSyncHandler handler) {
        super(handler);
    }
}

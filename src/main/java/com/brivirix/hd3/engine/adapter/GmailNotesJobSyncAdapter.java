/*
 * Passes the Gmail sync handler unchanged to the shared notes job adapter.
 */
package com.brivirix.hd3.engine.adapter;

import com.brivirix.hd3.engine.gmail.GmailSyncHandler;

public class GmailNotesJobSyncAdapter extends NotesJobSyncAdapter {

    public GmailNotesJobSyncAdapter(GmailSyncHandler handler) {
        super(handler);
    }
}

/*
 * Gmail contact adapter that reuses the Contacts2 sync and only lifts its limit on photo size.
 */
package com.brivirix.hd3.engine.adapter;

import com.brivirix.hd3.engine.gmail.GmailSyncHandler;

public class GmailContactJobSyncAdapter extends Contacts2JobSyncAdapter {

    public GmailContactJobSyncAdapter(GmailSyncHandler handler) {
        super(handler);
    }

    @Override
    protected boolean isLimitedPhotoSize() {
        return false;
    }
}

package com.brivirix.hd3.domain.manager;

import android.content.Context;
import android.content.Intent;

/** Tells the rest of the app, by a broadcast inside this package, that synced data changed. */
public class AppChangeNotifier {
    public static final String ACTION_AI_EXTRACTION_CHANGED = "com.brivirix.hd3.action.AI_EXTRACTION_CHANGED";

    private final Context mContext;

    public AppChangeNotifier(Context context) {
        mContext = context;
    }

    public void notifyAiExtractionChange() {
        mContext.sendBroadcast(new Intent(ACTION_AI_EXTRACTION_CHANGED).setPackage(mContext.getPackageName()));
    }
}

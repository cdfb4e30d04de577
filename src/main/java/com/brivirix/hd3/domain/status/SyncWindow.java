package com.brivirix.hd3.domain.status;

/**
 * Email sync window: the value stored on accounts and mailboxes, and its ActiveSync FilterType.
 * Sync window values: 0 unset, 1 one day, 2 three days, 3 one week, 4 two weeks, 5 one month,
 * 6 all mail. FilterType codes: 0 no filter (all), 1 one day, ... 5 one month.
 */
public final class SyncWindow {
    private static final int WINDOW_ALL = 6;
    private static final int FILTER_ALL = 0;
    private static final int FILTER_1_WEEK = 3;
    private static final int FILTER_1_MONTH = 5;

    private SyncWindow() {
    }

    /**
     * The FilterType for a sync window, narrowed to the policy's maximum (a FilterType; 0 or
     * less = no limit). An unset window syncs one week.
     */
    public static int getEmailFilter(int lookback, int maxLookback) {
        int filter;
        if (lookback == WINDOW_ALL) {
            filter = FILTER_ALL;
        } else if (lookback >= 1 && lookback <= FILTER_1_MONTH) {
            filter = lookback;
        } else {
            filter = FILTER_1_WEEK;
        }
        if (maxLookback > 0 && maxLookback <= FILTER_1_MONTH && (filter == FILTER_ALL || filter > maxLookback)) {
            filter = maxLookback;
        }
        return filter;
    }

    /** The sync window value for a FilterType. */
    public static int toSyncWindowValue(int emailFilter) {
        if (emailFilter >= 1 && emailFilter <= FILTER_1_MONTH) {
            return emailFilter;
        }
        return WINDOW_ALL;
    }
}

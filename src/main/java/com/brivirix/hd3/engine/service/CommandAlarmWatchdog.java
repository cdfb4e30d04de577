package com.brivirix.hd3.engine.service;

import android.content.Context;
import android.os.PowerManager;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.repository.EasCommandRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The sync service's watchdog: aborts a request that is still pending past its alarm time, and holds
 * the push wake lock of an account while its ping waits.
 */
public class CommandAlarmWatchdog implements CommandAlarm {
    private static final String TAG = "CommandAlarm";
    private static final ScheduledExecutorService sTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "command-alarm");
        t.setDaemon(true);
        return t;
    });

    private final PowerManager mPowerManager;
    private final EasCommandRepository mCommandRepository;
    private final Map<NxCommonRequest, ScheduledFuture<?>> mAlarms = new HashMap<>();
    private final Map<Long, PowerManager.WakeLock> mWakeLocks = new HashMap<>();

    public CommandAlarmWatchdog(Context context, EasCommandRepository commandRepository) {
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mCommandRepository = commandRepository;
    }

    @Override
    public synchronized void setAlarm(long id, NxCommonRequest request, long alarmTimeMs) {
        clearAlarm(request);
        mAlarms.put(request, sTimer.schedule(() -> {
            synchronized (CommandAlarmWatchdog.this) {
                if (mAlarms.remove(request) == null) {
                    return;
                }
            }
            LogTimber.tag(TAG).w("request %d passed its time (%d ms): aborting", id, alarmTimeMs);
            request.abort();
        }, alarmTimeMs, TimeUnit.MILLISECONDS));
    }

    @Override
    public synchronized void clearAlarm(NxCommonRequest request) {
        ScheduledFuture<?> alarm = mAlarms.remove(request);
        if (alarm != null) {
            alarm.cancel(false);
        }
    }

    @Override
    public boolean isUrgencyStop() {
        return mCommandRepository.isUrgencyStop();
    }

    @Override
    public synchronized void acquirePushWakeLock(long accountId) {
        PowerManager.WakeLock lock = mWakeLocks.get(accountId);
        if (lock == null) {
            lock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hd3:push-" + accountId);
            mWakeLocks.put(accountId, lock);
        }
        if (!lock.isHeld()) {
            lock.acquire();
        }
    }

    @Override
    public synchronized void releasePushWakeLock(long accountId) {
        PowerManager.WakeLock lock = mWakeLocks.remove(accountId);
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }
}

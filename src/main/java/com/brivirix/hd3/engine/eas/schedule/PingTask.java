/*
 * Runs the push ping loop for one account on a shared pool and reports results through a callback.
 * The constructor builds the EasPing and a FutureTask wrapping this task; start submits that
 * future, and call holds the push wake lock while it pings repeatedly. Each ping refreshes the set
 * of authorities to sync, and the loop repeats only on three statuses. Other threads end the task
 * through stop, forceEnd or forceStop; the two volatile flags decide whether call still reports
 * completion. isChangeAuthsToSync compares the current authorities with those used by the latest
 * ping.
 */
package com.brivirix.hd3.engine.eas.schedule;

import android.accounts.Account;
import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.ops.EasPing;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.EnvironmentManager;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.restriction.AllowSyncOption;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PingTask implements Callable<Void> {
    private static final String TAG = "EasPing";
    private final EasPing mEasPing;
    /**
     * Set only by forceStop; the loop checks it after each ping and stops repeating.
     */
    private volatile boolean mForceStop;
    /**
     * Set by forceEnd and forceStop; when call finishes it skips the completion callback.
     */
    private volatile boolean mForceEnd;

    private final AllowSyncOption mAllowSyncOption;
    private final EnvironmentManager mEnvManager;
    private final AccountRepository mAccountRepo;
    private final PingCallback mPingCallback;
    private final long mAccountId;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;
    /**
     * Authorities used by the most recent ping; it starts empty, so before the first ping any
     * non-empty current set counts as a change.
     */
    private Set<String> mLastAuthsToSync = new HashSet<>();

    public PingTask(final Context context, final AccountEntity account,
                    final Account amAccount, final PingCallback pingCallback,
                    final CommandAlarm commandAlarm,
                    final DomainFactory domainFactory) {
        mDomainFactory = domainFactory;
        mAllowSyncOption = domainFactory.getComplianceManager().getAllowSyncOption(account);
        mEnvManager = domainFactory.getEnvManager();
        mEasPing = new EasPing(context, account, amAccount, commandAlarm, pingCallback, mAllowSyncOption, domainFactory);
        mPingCallback = pingCallback;
        mAccountId = account.getId();
        mAccountRepo = domainFactory.getAccountRepository();
        mCommandAlarm = commandAlarm;
        mFuture = new FutureTask<Void>(this);
    }

    public static final Executor PING_THREAD_POOL_EXECUTOR;

    /**
     * Names threads "PingTask #1", "PingTask #2" and so on; daemon threads do not keep the process
     * alive.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            final Thread t = new Thread(r, "PingTask #" + mCount.getAndIncrement());
            t.setDaemon(true);
            return t;
        }
    };

    /**
     * With 11 core threads, tasks beyond 11 wait in the 128-slot queue, and extra threads up to 21
     * start only once the queue is full. A submission beyond 21 running and 128 queued is rejected
     * by the executor's default policy.
     */
    private static final int CPU_COUNT = 10;
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = 2 * CPU_COUNT + 1;
    private static final int KEEP_ALIVE = 1;

    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<>(128);

    static {
        PING_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
                CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    }

    /**
     * Wraps this Callable so forceStop can cancel and interrupt the running ping through it.
     */
    private final FutureTask<Void> mFuture;

    public interface PingCallback extends EasPing.PushFallback {
        void pingSuccess(long accountId);

        void pingComplete(EasPing instance, int pingStatus);
    }

    /**
     * True whenever EasPing reports any stop reason other than none.
     */
    public boolean isStop() {
        int stopReason = mEasPing.getStoppedReason();
        if (stopReason == EasPing.STOPPED_REASON_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Submits the same future each time; a FutureTask runs its Callable at most once.
     */
    public void start() {
        PING_THREAD_POOL_EXECUTOR.execute(mFuture);
    }

    public void stop() {
        mEasPing.abort();
    }

    public void restart() {
        mEasPing.restart();
    }

    @Override
    public Void call() throws Exception {
        mCommandAlarm.acquirePushWakeLock(mAccountId);
        try {
            if (mEasPing.isStopped()) {
                LogTimber.tag(TAG).v("Ping task ending with status: stopped");
                mPingCallback.pingComplete(mEasPing, EasPing.STATUS_STOPPED);
                return null;
            }
            // Stays 0 if an exception occurs before the first ping returns; otherwise it keeps the
            // last status for the completion callback.
            int pingStatus = 0;

            try {
                do {
                    // Refresh the set of authorities to sync before each ping
                    mLastAuthsToSync = mEnvManager.getAuthsToSync(mEasPing.getAmAccount(), mEasPing.getAccount(), mAllowSyncOption);

                    mEasPing.clearStatus();

                    LogTimber.tag(TAG).v("Ping start [%s]", mEasPing.getName());
                    // Only ping while the account is still in push mode
                    if (!mEasPing.isPushMode()) {
                        LogTimber.tag(TAG).v("Account is changed sync mode, No Push mode");
                        pingStatus = EasPing.STATUS_STOPPED;
                    } else {
                        pingStatus = mEasPing.doPing(mLastAuthsToSync, true);
                    }

                    // Success is reported after each qualifying ping, not once at the end of the
                    // loop.
                    if (mEasPing.isSuccessOrUserAction(pingStatus)) {
                        mPingCallback.pingSuccess(mEasPing.getAccountId());
                    }

                    LogTimber.tag(TAG).v("Ping end [%s] status : %d", mEasPing.getName(), pingStatus);
                } while (!mForceStop && shouldPingAgain(pingStatus));
            } catch (Exception e) {
                LogTimber.tag(TAG).e(e, "Ping exception for account %d", mEasPing.getAccountId());
            }

            LogTimber.tag(TAG).v("Ping finish [%s]", mEasPing.getName());

            // Skips the report so a forced stop, which has already reported, is not reported
            // twice, and a forced end produces no report from this thread.
            if (mForceEnd) {
                return null;
            }

            mPingCallback.pingComplete(mEasPing, pingStatus);
            return null;
        } finally {
            mCommandAlarm.releasePushWakeLock(mAccountId);
        }
    }

    /**
     * Only these three statuses repeat the ping; any other status ends the loop and is passed to
     * pingComplete.
     */
    private boolean shouldPingAgain(int pingStatus) {
        return pingStatus == EasPing.STATUS_NO_CHANGES ||
                pingStatus == EasPing.STATUS_TOO_MANY_FOLDERS  ||
                pingStatus == EasPing.STATUS_HEARTBEAT_OUT_OF_RANGE;
    }

    /**
     * Equal size plus every current entry being present means the sets are equal. For example
     * {a,b} against {a,c} returns true because c is missing, and {a} against {a,b} returns true on
     * size alone.
     */
    public boolean isChangeAuthsToSync() {
        Set<String> currentAuthsToSync = mEnvManager.getAuthsToSyncWithCompliance(mEasPing.getAmAccount(), mEasPing.getAccount());
        if (currentAuthsToSync.size() == mLastAuthsToSync.size()) {
            for (String auth : currentAuthsToSync) {
                if (!mLastAuthsToSync.contains(auth)) {
                     return true;
                }
            }
            return false;
        }

        return true;
    }

    public boolean isUseBackgroundSystemData(Context context) {
        final AccountEntity account = mEasPing.getAccount();
        if (account != null) {
            // Reads the flag from a refreshed copy of the account from the repository, not from
            // the instance EasPing holds.
            AccountEntity refreshAccount = mAccountRepo.refresh(account);
            return refreshAccount.getUseSystemBackgroundData();
        }
        return false;
    }

    public void forceEnd(Context context) {
        mForceEnd = true; // before the ping thread can see the stop
        stop();
        LogTimber.tag("Ping").i("Ping end immediately");
    }

    /**
     * Repeat calls return at once, so the stopped status is reported once. cancel(true) interrupts
     * a running ping, or keeps a queued one from running. The callback runs on the caller's
     * thread.
     */
    public void forceStop(Context context) {
        if (mForceStop) {
            return;
        }

        LogTimber.tag("Ping").i("Ping force stop");

        mForceStop = true;
        mForceEnd = true; // the end is reported here, not again by the ping thread
        mFuture.cancel(true);
        mPingCallback.pingComplete(mEasPing, EasPing.STATUS_STOPPED);
    }
}

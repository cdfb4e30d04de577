/*
 * Describes one scheduled EWS sync or push request as a value object. Equality, hashing and text
 * output are provided so that duplicate requests can be detected. The request can be stored as a
 * JSON string with toJson and rebuilt with from. The two use the same key names, so a request
 * stored with toJson reads back as an equal request.
 */
package com.brivirix.hd3.engine.schedule;

import android.text.TextUtils;

import com.google.android.mail.common.base.Strings;
import com.google.common.base.Objects;
import com.rework.foundation.platform.Parcelable;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class EWSScheduleRequest implements Parcelable {
    /**
     * Unset numeric fields default to -1. Requests built by from instead get 0 for absent keys,
     * because JSONObject.opt* methods return 0 or false.
     */
    private String action = null;
    private long accountId = -1L;
    private long mailboxId = -1L;
    private boolean isGeniusPush = false;
    private boolean isSendRequestSync = false;
    private long interval = -1L;
    private int from = 0;

    public EWSScheduleRequest(String action, long accountId, long mailboxId, boolean isGeniusPush, boolean isSendRequestSync, long interval, int from) {
        this.action = action;
        this.accountId = accountId;
        this.mailboxId = mailboxId;
        this.isGeniusPush = isGeniusPush;
        this.isSendRequestSync = isSendRequestSync;
        this.interval = interval;
        this.from = from;
    }

    /**
     * Same as the full constructor with from set to 0.
     */
    public EWSScheduleRequest(String action, long accountId, long mailboxId, boolean isGeniusPush, boolean isSendRequestSync, long interval) {
        this(action, accountId, mailboxId, isGeniusPush, isSendRequestSync, interval, 0);
    }

    @Override

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof EWSScheduleRequest)) {
            return false;
        }

        EWSScheduleRequest that = (EWSScheduleRequest) obj;

        return Strings.equalsIgnoreCase(this.action, that.action) &&
                this.accountId == that.accountId &&
                this.mailboxId == that.mailboxId &&
                this.isGeniusPush == that.isGeniusPush &&
                this.isSendRequestSync == that.isSendRequestSync &&
                this.interval == that.interval &&
                this.from == that.from;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                accountId, accountId, mailboxId, isGeniusPush, isSendRequestSync, interval, from
        );
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("EWSScheduleRequest[");
        sb.append("Action:").append(this.action).append(", ");
        sb.append("Account:").append(this.accountId).append(", ");
        sb.append("Mailbox:").append(this.mailboxId).append(", ");
        sb.append("GeniusPush:").append(this.isGeniusPush).append(", ");
        sb.append("Interval:").append(this.interval).append(", ");
        sb.append("From:").append(this.from).append(", ");
        sb.append("SendRequestSync:").append(this.isSendRequestSync);
        sb.append("]");
        return sb.toString();
    }

    public String getAction() {
        return action;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getMailboxId() {
        return mailboxId;
    }

    public boolean isGeniusPush() {
        return isGeniusPush;
    }

    public boolean isSendRequestSync() {
        return isSendRequestSync;
    }

    public long getInterval() {
        return interval;
    }

    public int getFrom() {
        return from;
    }

    /**
     * A null action is dropped by JSONObject.put, so the key is absent and from reads it back as
     * an empty string. Returns null if building the JSON throws.
     */
    public String toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("action", this.action);
            object.put("accountId", this.accountId);
            object.put("mailboxId", this.mailboxId);
            object.put("isGeniusPush", this.isGeniusPush);
            object.put("isSendRequestSync", this.isSendRequestSync);
            object.put("interval", this.interval);
            object.put("from", this.from);
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Nullable
    public static EWSScheduleRequest from(@Nullable final String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject object = new JSONObject(json);
            String action = object.optString("action");
            long accountId = object.optLong("accountId");
            long mailboxId = object.optLong("mailboxId");
            boolean isGeniusPush = object.optBoolean("isGeniusPush");
            boolean isSendRequestSync = object.optBoolean("isSendRequestSync");
            long interval = object.optLong("interval");
            int from = object.optInt("from");

            return new EWSScheduleRequest(action, accountId, mailboxId, isGeniusPush, isSendRequestSync, interval, from);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}

/*
 * Implements LimitChecker as running totals over successive calls. Each non-null
 * ApplicationDataElement adds one to the message count. It adds its UTF-8 body bytes plus each
 * attachment's NxDataSize value to the size, and its number of attachment add entries to the
 * attachment count. A call returns true as soon as any total reaches its limit, and by then the
 * crossing item has already been counted. The maximumReached fields record the totals only after
 * calls that stayed under every limit. Totals are never reset, so one instance covers one batch.
 */
package com.brivirix.hd3.engine.adapter.collector;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.NxAttribute;

import java.nio.charset.StandardCharsets;

/**
 * Message limit check.
 *
 */
public class MessageLimitChecker implements LimitChecker {
    static final String TAG = MessageLimitChecker.class.getSimpleName();

    private final String tag;
    private final int countLimit;
    private final int sizeLimit;
    private final int attachmentCountLimit;

    /** Longではなく int のため約2.1GBが上限 */
    private int totalCount = 0;
    /**
     * The compound += with the long from getAttachmentLength narrows to int without error, so a
     * sum past Integer.MAX_VALUE wraps to a negative value.
     */
    private int totalSize = 0;
    private int totalAttachmentCount = 0;

    private int maximumReachedCount = 0;
    private int maximumReachedSize = 0;
    private int maximumReachedAttachmentCount = 0;

    /**
     *
     * @param tag show in the log
     * @param countLimit message count limit
     * @param sizeLimit message size limit. byte.
     * @param attachmentCountLimit attachment count limit
     */
    public MessageLimitChecker(final String tag,
                               final int countLimit,
                               final int sizeLimit,
                               final int attachmentCountLimit) {
        // A null tag is logged as "*".
        this.tag = tag == null ? "*" : tag;
        this.countLimit = countLimit;
        this.sizeLimit = sizeLimit;
        this.attachmentCountLimit = attachmentCountLimit;
    }


    @Override
    public boolean isMaximumReached(
            final ApplicationDataElement applicationData) {
        // A null element is not counted and never reports the limit.
        if (applicationData == null) return false;
        totalCount++;
        totalSize += getBodyLength(applicationData);
        totalSize += getAttachmentLength(applicationData);
        totalAttachmentCount += getAttachmentCount(applicationData);

        // Limits are checked in the order count, size, attachment count with >=, so only the first
        // reason is logged. A count limit of 10 reports on the tenth call, and a limit of 0
        // reports on the first. With a size limit of 1000 and three 400-byte bodies, the third
        // call gives 1200 and returns true.
        if (totalCount >= countLimit) {
            LogTimber.tag(TAG).v("[%s] message count over: %d", tag, totalCount);
            return true;
        } else if (totalSize >= sizeLimit) {
            LogTimber.tag(TAG).v("[%s] message size over: %d", tag, totalSize);
            return true;
        } else if (totalAttachmentCount >= attachmentCountLimit) {
            LogTimber.tag(TAG).v("[%s] attachment count over: %d", tag, totalAttachmentCount);
            return true;
        } else {
            // This records the last totals that stayed within every limit; after the 1000-byte
            // example above it stays at (2, 800, 0).
            maximumReachedCount = totalCount;
            maximumReachedSize = totalSize;
            maximumReachedAttachmentCount = totalAttachmentCount;
        }

        return false;
    }


    /**
     * @return チェック中のメッセージ数
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * @return チェック中のMessage+Attachmentサイズ (byte)
     */
    public int getTotalSize() {
        return totalSize;
    }

    /**
     * @return チェック中の添付数
     */
    public int getTotalAttachmentCount() {
        return totalAttachmentCount;
    }

    /**
     * @return 実際に制限を超えないカウント数(メッセージ)
     */
    public int getMaximumReachedCount() {
        return maximumReachedCount;
    }

    /**
     * @return 実際に制限を超えないカウントのサイズ
     */
    public int getMaximumReachedSize() {
        return maximumReachedSize;
    }

    /**
     * @return 実際に制限を超えないカウントの添付数
     */
    public int getMaximumReachedAttachmentCount() {
        return maximumReachedAttachmentCount;
    }


    @Override
    public String toString() {
        // Renders as "MessageLimitChecker [tag][countLimit,sizeLimit,attachmentLimit](accepted
        // count,size,attachments) total count,size,attachments]", e.g. "[10,1000,5](2,800,0)
        // 3,1200,0]".
        StringBuffer sb = new StringBuffer();

        sb.append("MessageLimitChecker [").append(tag).append("][");
        sb.append(countLimit).append(",");
        sb.append(sizeLimit).append(",");
        sb.append(attachmentCountLimit).append("]");

        sb.append("(");
        sb.append(maximumReachedCount).append(",");
        sb.append(maximumReachedSize).append(",");
        sb.append(maximumReachedAttachmentCount).append(")");

        sb.append(" ");
        sb.append(totalCount).append(",");
        sb.append(totalSize).append(",");
        sb.append(totalAttachmentCount);

        sb.append("]");

        return sb.toString();
    }


    /**
     * 本文長さを解釈します。
     * @param applicationData {@link ApplicationDataElement}
     * @return 本文長さ
     */
    private int getBodyLength(final ApplicationDataElement applicationData) {
        int length = 0;

        if (applicationData.mBody != null) {
            if (applicationData.mBody.mData != null) {
                // Bodies are measured in UTF-8 bytes, not characters, so a three-byte character
                // counts as 3.
                length += applicationData.mBody.mData.value().getBytes(StandardCharsets.UTF_8).length;
            }
        }

        return length;
    }

    /**
     * 添付数を返します。
     * @param applicationData {@link ApplicationDataElement}
     * @return 添付数
     */
    private int getAttachmentCount(final ApplicationDataElement applicationData) {
        int count = 0;

        if (applicationData.mAttachments != null) {
            if (applicationData.mAttachments.mAdd != null) {
                // Only attachment add entries count; a missing attachments block or add array
                // gives 0.
                count = applicationData.mAttachments.mAdd.length;
            }
        }

        return count;
    }

    /**
     * 添付の合計サイズを返します。
     * @param applicationData {@link ApplicationDataElement}
     * @return 添付サイズ
     */
    private long getAttachmentLength(
            final ApplicationDataElement applicationData) {
        long length = 0;

        if (applicationData.mAttachments != null) {
            if (applicationData.mAttachments.mAdd != null) {
                for (AddElement add: applicationData.mAttachments.mAdd) {
                    // Sizes come from the NxDataSize attribute parsed as a long; a missing or
                    // unparsable value adds 0.
                    NxAttribute attribute = add.getAttribute("NxDataSize");
                    if (attribute != null) {
                        try {
                            length += Long.parseLong(attribute.getValue());
                        } catch (Exception ignore) {

                        }
                    }
                }
            }
        }

        return length;
    }

}

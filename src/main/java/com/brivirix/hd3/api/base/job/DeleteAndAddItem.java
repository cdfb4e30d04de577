package com.brivirix.hd3.api.base.job;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;

/**
 * A local item that is sent up as a deletion of its server copy followed by an addition.
 */
public class DeleteAndAddItem {
    private final AddElement mAddItem;
    private final DeleteElement mDeleteItem;
    private final long mDeleteMessageId;

    public DeleteAndAddItem(AddElement addItem, DeleteElement deleteItem, long messageId) {
        mAddItem = addItem;
        mDeleteItem = deleteItem;
        mDeleteMessageId = messageId;
    }

    public AddElement getAddItem() {
        return mAddItem;
    }

    public DeleteElement getDeleteItem() {
        return mDeleteItem;
    }

    public long getDeleteMessageId() {
        return mDeleteMessageId;
    }
}

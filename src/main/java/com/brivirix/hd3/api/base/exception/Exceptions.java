package com.brivirix.hd3.api.base.exception;

import java.io.IOException;

public final class Exceptions {
    /** Status code of a response too large to hand over in one transaction. */
    public static final int STATUS_OUT_OF_BINDER_TRANSACTION = 131091;

    private Exceptions() {
    }

    /** A parsed response could not be stored because it was too large for one transaction. */
    public static class OutOfBinderTransation extends IOException {
        public OutOfBinderTransation() {
            super("out of binder transaction (" + STATUS_OUT_OF_BINDER_TRANSACTION + ")");
        }
    }
}

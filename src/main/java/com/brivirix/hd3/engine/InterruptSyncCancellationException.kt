/*
 * A CancellationException subtype that carries a list of integer mailbox kinds.
 */
package com.brivirix.hd3.engine

import java.util.concurrent.CancellationException

class InterruptSyncCancellationException(
    val requestSyncMailboxKinds: List<Int>
) : CancellationException()

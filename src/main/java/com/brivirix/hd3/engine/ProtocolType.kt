/*
 * Names the four mail protocols a SyncHandler reports through its protocolType property.
 */
package com.brivirix.hd3.engine

enum class ProtocolType {
    ActiveSync,
    EWS,
    Gmail,
    Imap
}

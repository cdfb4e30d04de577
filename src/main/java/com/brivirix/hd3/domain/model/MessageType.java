package com.brivirix.hd3.domain.model;

/** Origin of a stored message: an Exchange / IMAP / EWS account, or Gmail (labels, no flag states). */
public enum MessageType {
    Normal, Gmail
}

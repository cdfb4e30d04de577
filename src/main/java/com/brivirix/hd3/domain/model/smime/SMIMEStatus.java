package com.brivirix.hd3.domain.model.smime;

/** Outcome of signing / encrypting a message. */
public enum SMIMEStatus {
    SUCCESS, NO_CERTIFICATE, FAILED
}

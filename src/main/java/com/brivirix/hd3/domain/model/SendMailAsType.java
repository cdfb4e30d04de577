package com.brivirix.hd3.domain.model;

/** Where a send-as address comes from: Gmail send-as settings, or any other server. */
public enum SendMailAsType {
    Gmail, Other
}

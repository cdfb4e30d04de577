package com.brivirix.hd3.domain.model;

/** Kind of deletion reported to the AI service for deleted messages. */
public enum DeleteRequest {
    HardDelete
}

package com.brivirix.hd3.domain.model;

/** How MessageRepository.deleteMessageById deletes: None = remove the stored message only. */
public enum DeleteOptionParam {
    None
}

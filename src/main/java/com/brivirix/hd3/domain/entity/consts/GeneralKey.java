package com.brivirix.hd3.domain.entity.consts;

/**
 * Keys of general values stored with an account or passed in a Bundle (toString() = the key).
 */
public enum GeneralKey {
    EXTRA_DATA,
    STATUS_CODE
}

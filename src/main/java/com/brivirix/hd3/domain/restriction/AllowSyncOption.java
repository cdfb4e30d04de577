package com.brivirix.hd3.domain.restriction;

/**
 * The compliance policy's sync permission for an account, passed from the compliance manager
 * to the push (ping) and to the environment manager.
 */
public class AllowSyncOption {
}

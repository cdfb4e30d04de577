package com.brivirix.hd3.domain.restriction;

/**
 * Compliance settings the server reported for an account.
 */
public interface ICompliance {
}

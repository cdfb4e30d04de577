package com.brivirix.hd3.domain.model;

/** Who sorts the account's focused / primary inbox: none, Microsoft Graph, or the app's own service. */
public enum FocusedServiceType {
    None, Graph, Rework
}

package com.brivirix.hd3.domain.model;

/** What a device registration update of an account carries: WithFolderList = also the folder list. */
public enum RequestUpdateAccountDevice {
    WithFolderList
}

package com.brivirix.hd3.api.base.protocol.namespace;

/**
 * The root element of a command's request or response (e.g. AirSync:Sync).
 */
public class TopLevelElement extends ContainerElement {

    public TopLevelElement(String namespace, String tag) {
        super(namespace, tag);
    }
}

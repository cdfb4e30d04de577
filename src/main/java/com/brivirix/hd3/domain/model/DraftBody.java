package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import kotlin.Pair;

/**
 * The body of a draft being sent up: a MIME file (data = its path and type = MIME for EAS;
 * for Gmail only the file, with the server ids of the draft / its thread).
 */
public final class DraftBody {
    public final String data;
    public final String type;
    public final IFile mimeFile;
    public final String conversationId;
    public final Pair<String, String> attributeType;

    public DraftBody(String data, String type, IFile mimeFile, String serverId, String conversationId,
                     Pair<String, String> attributeType) {
        this.data = data;
        this.type = type;
        this.mimeFile = mimeFile;
        this.conversationId = conversationId;
        this.attributeType = attributeType;
    }
}

package com.brivirix.hd3.domain.model.collector;

import java.util.List;

/** Outcome of one server answer ("Add" / "Update") to an uploaded message. */
public class ResponseResult {
    public final String classType;
    public final String command;
    public boolean success;
    /** Client id (Add) or server id (Update) of the message the server refused; null when none. */
    public String failed;
    /** Id of the message whose answer could not be read; null when none. */
    public String malformed;
    public List<IPostProcess> postProcessData;

    public ResponseResult(String classType, String command) {
        this.classType = classType;
        this.command = command;
    }

    @Override
    public String toString() {
        return "ResponseResult(" + classType + " " + command + ", success=" + success + ", failed=" + failed
                + ", malformed=" + malformed + ")";
    }
}

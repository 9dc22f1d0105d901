package org.drariria.model.classes;

import java.util.List;

import org.drariria.web.json.WebResult;

/**
 * The server's answer to a created alarm with the ids of the operations it started.
 */
public class AlarmCreateResult {
    private final WebResult result;
    private final List<String> operations;

    /**
     * Both values are kept as passed. The list is not copied, so later changes by the caller show
     * here.
     */
    public AlarmCreateResult(WebResult result, List<String> operations) {
        this.result = result;
        this.operations = operations;
    }

    public WebResult getResult() { return result; }

    public List<String> getOperations() { return operations; }
}

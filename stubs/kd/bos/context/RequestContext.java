// Stand-in for the host platform: the current request's user and trace id.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private long currUserId;
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /**
     * Always 0 in this stub, whereas the platform gives the current organization.
     */
    public long getOrgId() {
        return 0L;
    }

    public String getTraceId() {
        return traceId;
    }
}

// Stands in for the platform: the request context: the current user and language, one for the process.
package kd.bos.context;

import kd.bos.lang.Lang;

public final class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private volatile long userId = 1L;
    private volatile String userName = "管理员";

    private RequestContext() {
    }

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}

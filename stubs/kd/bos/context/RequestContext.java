// Stand-in for the kd.bos platform: the context of the current request. The stand-in has no
// sign-in: every request runs as user 1.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return 1L;
    }
}

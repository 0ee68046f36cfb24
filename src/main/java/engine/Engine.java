/*
 * Holds the static native entry points for starting, stopping, reconnecting and configuring the
 * proxy engine. The private constructor keeps the class from being instantiated.
 */
package engine;

import export.Export;
import export.Key;
import export.ProxyCallback;
import export.ProxyConfig;

import go.Seq;

public abstract class Engine {

    static {
        // Seq and Export are initialized before _init runs, because the native setup depends on
        // both bindings being loaded.
        Seq.touch();
        Export.touch();
        _init();
    }

    private Engine() {
    }

    private static native void _init();

    /**
     * The empty body is deliberate: calling touch only forces this class to load and run its
     * static block.
     */
    public static void touch() {
    }

    public static native long buildProxy(Key key, ProxyCallback proxyCallback);

    public static native String doPing(String address, int isProxy);

    public static native void printInterface();

    public static native void proxyReconn();

    public static native void releaseStack();

    public static native void setBindwidthPeriod(int period);

    public static native long setDomainRule(String rule, boolean firstFlag, boolean secondFlag);

    public static native long setIPRule(String rule, boolean firstFlag, boolean secondFlag);

    public static native void setProxyMode(int mode);

    public static native boolean start(String fd, ProxyConfig proxyConfig);

    public static native void stop();
}

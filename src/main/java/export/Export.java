package export;

import go.Seq;

public abstract class Export {

    /**
     * Forwards close and write to the native object behind refnum. It can only be built from an
     * existing number.
     */
    private static final class proxyTunWriter implements Seq.Proxy, TunWriter {
        private final int refnum;

        proxyTunWriter(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void close();

        @Override
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        @Override
        public native long write(byte[] data);
    }

    /**
     * Relays bandwidth figures, log lines and process calls to the native callback identified by
     * refnum.
     */
    private static final class proxyProxyCallback implements Seq.Proxy, ProxyCallback {
        private final int refnum;

        proxyProxyCallback(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void bindwidthPeriod(long up, long down);

        @Override
        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        @Override
        public native void log(String message);

        @Override
        public native void process(long handle, String message, ProxyConfig proxyConfig);
    }

    static {
        // Seq must be ready before _init registers anything with it.
        Seq.touch();
        _init();
    }

    private Export() {
    }

    private static native void _init();

    /**
     * The empty body is deliberate: calling touch only triggers the static block above.
     */
    public static void touch() {
    }
}

// Stand-in for gomobile's runtime (not served by any registry). The real one loads the Go library
// and counts the references each side holds on the other's objects. Here the Go side is played by
// the shadows in stubs/shadows, which keep their values on the Java objects themselves, so there
// is nothing to load or count.
package go;

public final class Seq {
    private Seq() {
    }

    public static void touch() {
    }

    public static void trackGoRef(int refnum, Proxy obj) {
    }

    public static void incGoRef(int refnum, Proxy obj) {
    }

    /** A Java object that stands for a Go value. */
    public interface Proxy {
        int incRefnum();
    }
}

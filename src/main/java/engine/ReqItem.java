/*
 * Wraps a native record holding a NodeId and an Addr string, addressed by a refnum that Seq
 * tracks. Each accessor and each of the equals, hashCode and toString methods reads the live
 * native values.
 */
package engine;

import go.Seq;

import java.util.Arrays;

public final class ReqItem implements Seq.Proxy {
    static {
        // Touching Engine guarantees the native engine setup has run before __New or any accessor
        // is called.
        Engine.touch();
    }

    private final int refnum;

    public ReqItem() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Package-private, so only this package can wrap a record that already exists on the native
     * side.
     */
    ReqItem(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ReqItem)) {
            return false;
        }
        ReqItem that = (ReqItem) o;
        boolean eq = true;
        eq = eq && this.getNodeId() == that.getNodeId();
        // Addr is compared null-safely, so two items that both have a null address are equal when
        // their NodeIds match.
        eq = eq && (this.getAddr() == null ? that.getAddr() == null : this.getAddr().equals(that.getAddr()));
        return eq;
    }

    public final native String getAddr();

    public final native int getNodeId();

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getNodeId(), getAddr()});
    }

    /**
     * Increments the tracked reference count before returning the handle, keeping the native
     * record alive.
     */
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public final native void setAddr(String v);

    public final native void setNodeId(int v);

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ReqItem").append("{");
        b.append("NodeId:").append(getNodeId()).append(",");
        b.append("Addr:").append(getAddr()).append(",");
        return b.append("}").toString();
    }
}

/*
 * Wraps a natively held record of three integers, Mill, NodeId and State, behind a refnum handle.
 * The Java object stores no field values, so every getter, setter, equals, hashCode and toString
 * call goes through a native method. Seq tracks each wrapper under its refnum.
 */
package engine;

import go.Seq;

import java.util.Arrays;

public final class AckItem implements Seq.Proxy {
    static {
        // Loading this class first forces Engine's static initializer to run, so the native setup
        // done there happens before any native method here is called.
        Engine.touch();
    }

    private final int refnum;

    public AckItem() {
        // Allocates a new native record and registers this wrapper with Seq under the number it
        // returns.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Wraps a record that already exists on the native side instead of allocating one.
     */
    AckItem(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    /**
     * Equality reads the current native values, so a setter call can change the result of equals
     * and hashCode on a live object.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof AckItem)) {
            return false;
        }
        AckItem that = (AckItem) o;
        boolean eq = true;
        eq = eq && this.getMill() == that.getMill();
        eq = eq && this.getNodeId() == that.getNodeId();
        eq = eq && this.getState() == that.getState();
        return eq;
    }

    public final native int getMill();

    public final native int getNodeId();

    public final native int getState();

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getMill(), getNodeId(), getState()});
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public final native void setMill(int v);

    public final native void setNodeId(int v);

    public final native void setState(int v);

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AckItem").append("{");
        b.append("Mill:").append(getMill()).append(",");
        b.append("NodeId:").append(getNodeId()).append(",");
        b.append("State:").append(getState()).append(",");
        return b.append("}").toString();
    }
}

/*
 * A native-backed network configuration holding an MTU, an IP address, a mask string, a numeric
 * mask, a DNS string and a cookie. Engine.start takes one, and ProxyCallback.process delivers one.
 * Every accessor reads or writes the native record addressed by refnum. Equality, hashing and the
 * string form are computed from the six current values.
 */
package export;

import go.Seq;

import java.util.Arrays;

public final class ProxyConfig implements Seq.Proxy {
	static {
		// Ensures Export's native setup runs before __New is first called.
		Export.touch();
	}

	private final int refnum;

	/**
	 * Allocates a new native config and registers this wrapper with Seq under the returned number.
	 */
	public ProxyConfig() {
		this.refnum = __New();
		Seq.trackGoRef(this.refnum, this);
	}

	/**
	 * Wraps an existing native config without allocating a new one.
	 */
	ProxyConfig(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	/**
	 * The string fields IP, Mask, Dns and Cookie are compared null-safely, and Mtu and IMask are
	 * compared numerically. A null field equals only another null.
	 */
	@Override
	public boolean equals(Object o) {
		if ((o == null) || (!(o instanceof ProxyConfig))) {
			return false;
		}
		ProxyConfig that = (ProxyConfig) o;
		boolean eq = true;
		eq = eq && (getMtu() == that.getMtu());
		if (getIP() == null) {
			if (that.getIP() != null) {
				eq = false;
			}
		} else {
			eq = eq && getIP().equals(that.getIP());
		}
		if (getMask() == null) {
			if (that.getMask() != null) {
				eq = false;
			}
		} else {
			eq = eq && getMask().equals(that.getMask());
		}
		eq = eq && (getIMask() == that.getIMask());
		if (getDns() == null) {
			if (that.getDns() != null) {
				eq = false;
			}
		} else {
			eq = eq && getDns().equals(that.getDns());
		}
		if (getCookie() == null) {
			if (that.getCookie() != null) {
				eq = false;
			}
		} else {
			eq = eq && getCookie().equals(that.getCookie());
		}
		return eq;
	}

	public final native String getCookie();

	public final native String getDns();

	public final native long getIMask();

	public final native String getIP();

	public final native String getMask();

	public final native long getMtu();

	/**
	 * Boxes the two long fields so all six values go through Arrays.hashCode. This matches the
	 * fields that equals compares.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(
				new Object[] { Long.valueOf(getMtu()), getIP(), getMask(), Long.valueOf(getIMask()), getDns(), getCookie() });
	}

	/**
	 * Increments the tracked count so the native config outlives the handoff of its number.
	 */
	@Override
	public final int incRefnum() {
		Seq.incGoRef(this.refnum, this);
		return this.refnum;
	}

	public final native void setCookie(String v);

	public final native void setDns(String v);

	public final native void setIMask(long v);

	public final native void setIP(String v);

	public final native void setMask(String v);

	public final native void setMtu(long v);

	/**
	 * The output includes the Cookie value and ends with ",}" after the last field.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ProxyConfig").append("{");
		b.append("Mtu:").append(getMtu()).append(",");
		b.append("IP:").append(getIP()).append(",");
		b.append("Mask:").append(getMask()).append(",");
		b.append("IMask:").append(getIMask()).append(",");
		b.append("Dns:").append(getDns()).append(",");
		b.append("Cookie:").append(getCookie()).append(",");
		return b.append("}").toString();
	}
}

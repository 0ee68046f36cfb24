/*
 * A native-backed configuration record with twelve fields, eight strings, two ints and one
 * boolean, which Engine.buildProxy takes together with a ProxyCallback. Values live on the native
 * side behind refnum. Each accessor crosses the native boundary, and so do equals, hashCode and
 * toString, which read all twelve fields.
 */
package export;

import go.Seq;

import java.util.Arrays;

public final class Key implements Seq.Proxy {
	static {
		// Forces Export's static block, so the shared native initialization runs before __New.
		Export.touch();
	}

	private final int refnum;

	/**
	 * Allocates a fresh native record and registers this wrapper with Seq.
	 */
	public Key() {
		this.refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	Key(int refnum) {
		this.refnum = refnum;
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	/**
	 * Each string field uses the same null-safe pattern: if this value is null, the other must
	 * also be null, and otherwise String.equals decides. Each getter is a native call and may run
	 * twice per field.
	 */
	@Override
	public boolean equals(Object o) {
		if ((o == null) || (!(o instanceof Key))) {
			return false;
		}
		Key that = (Key) o;
		boolean eq = true;
		if (getProxy() == null) {
			if (that.getProxy() != null) {
				eq = false;
			}
		} else {
			eq = eq && getProxy().equals(that.getProxy());
		}
		if (getDeviceName() == null) {
			if (that.getDeviceName() != null) {
				eq = false;
			}
		} else {
			eq = eq && getDeviceName().equals(that.getDeviceName());
		}
		if (getUniqueId() == null) {
			if (that.getUniqueId() != null) {
				eq = false;
			}
		} else {
			eq = eq && getUniqueId().equals(that.getUniqueId());
		}
		if (getLogLevel() == null) {
			if (that.getLogLevel() != null) {
				eq = false;
			}
		} else {
			eq = eq && getLogLevel().equals(that.getLogLevel());
		}
		if (getInterface() == null) {
			if (that.getInterface() != null) {
				eq = false;
			}
		} else {
			eq = eq && getInterface().equals(that.getInterface());
		}
		// The primitive fields are compared by value. Once eq is false, the && skips any further
		// comparison.
		eq = eq && (getPeriod() == that.getPeriod());
		eq = eq && (getGfwIn() == that.getGfwIn());
		eq = eq && (getProxyMode() == that.getProxyMode());
		if (getVideoDomain() == null) {
			if (that.getVideoDomain() != null) {
				eq = false;
			}
		} else {
			eq = eq && getVideoDomain().equals(that.getVideoDomain());
		}
		if (getVideoIP() == null) {
			if (that.getVideoIP() != null) {
				eq = false;
			}
		} else {
			eq = eq && getVideoIP().equals(that.getVideoIP());
		}
		if (getGameDomain() == null) {
			if (that.getGameDomain() != null) {
				eq = false;
			}
		} else {
			eq = eq && getGameDomain().equals(that.getGameDomain());
		}
		if (getGameIP() == null) {
			if (that.getGameIP() != null) {
				eq = false;
			}
		} else {
			eq = eq && getGameIP().equals(that.getGameIP());
		}
		return eq;
	}

	public final native String getDeviceName();

	public final native String getGameDomain();

	public final native String getGameIP();

	public final native boolean getGfwIn();

	public final native String getInterface();

	public final native String getLogLevel();

	public final native int getPeriod();

	public final native String getProxy();

	public final native int getProxyMode();

	public final native String getUniqueId();

	public final native String getVideoDomain();

	public final native String getVideoIP();

	/**
	 * Hashes the same twelve fields that equals compares, so equal keys hash equally. Primitives
	 * are boxed so Arrays.hashCode can take one Object array.
	 */
	@Override
	public int hashCode() {
		return Arrays
				.hashCode(new Object[] { getProxy(), getDeviceName(), getUniqueId(), getLogLevel(), getInterface(),
						Integer.valueOf(getPeriod()), Boolean.valueOf(getGfwIn()), Integer.valueOf(getProxyMode()),
						getVideoDomain(), getVideoIP(), getGameDomain(), getGameIP() });
	}

	/**
	 * Raises the reference count on the native record before giving out its handle.
	 */
	@Override
	public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	public final native void setDeviceName(String v);

	public final native void setGameDomain(String v);

	public final native void setGameIP(String v);

	public final native void setGfwIn(boolean v);

	public final native void setInterface(String v);

	public final native void setLogLevel(String v);

	public final native void setPeriod(int v);

	public final native void setProxy(String v);

	public final native void setProxyMode(int v);

	public final native void setUniqueId(String v);

	public final native void setVideoDomain(String v);

	public final native void setVideoIP(String v);

	/**
	 * Every field is followed by a comma, including the last, so the output ends with ",}". For
	 * example, a key whose fields are all null or zero ends in "GameIP:null,}".
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Key").append("{");
		b.append("Proxy:").append(getProxy()).append(",");
		b.append("DeviceName:").append(getDeviceName()).append(",");
		b.append("UniqueId:").append(getUniqueId()).append(",");
		b.append("LogLevel:").append(getLogLevel()).append(",");
		b.append("Interface:").append(getInterface()).append(",");
		b.append("Period:").append(getPeriod()).append(",");
		b.append("GfwIn:").append(getGfwIn()).append(",");
		b.append("ProxyMode:").append(getProxyMode()).append(",");
		b.append("VideoDomain:").append(getVideoDomain()).append(",");
		b.append("VideoIP:").append(getVideoIP()).append(",");
		b.append("GameDomain:").append(getGameDomain()).append(",");
		b.append("GameIP:").append(getGameIP()).append(",");
		return b.append("}").toString();
	}
}

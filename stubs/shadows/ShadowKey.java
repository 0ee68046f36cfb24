// Stand-in for the Go side of export.Key (the Go engine is not served; a shadow registered in
// robolectric.properties): the values set on a Key stay on it.
package shadows;

import export.Key;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Key.class)
public class ShadowKey {
    static final AtomicInteger refnums = new AtomicInteger();

    /**
     * A string field that was never set reads as null in this shadow, while the real Go binding
     * gives an empty string for an unset Go string field.
     */
    private String deviceName, gameDomain, gameIP, iface, logLevel, proxy, uniqueId, videoDomain, videoIP;
    private boolean gfwIn;
    private int period, proxyMode;

    @Implementation
    protected static int __New() {
        return refnums.incrementAndGet();
    }

    @Implementation protected String getDeviceName() { return deviceName; }
    @Implementation protected String getGameDomain() { return gameDomain; }
    @Implementation protected String getGameIP() { return gameIP; }
    @Implementation protected boolean getGfwIn() { return gfwIn; }
    @Implementation protected String getInterface() { return iface; }
    @Implementation protected String getLogLevel() { return logLevel; }
    @Implementation protected int getPeriod() { return period; }
    @Implementation protected String getProxy() { return proxy; }
    @Implementation protected int getProxyMode() { return proxyMode; }
    @Implementation protected String getUniqueId() { return uniqueId; }
    @Implementation protected String getVideoDomain() { return videoDomain; }
    @Implementation protected String getVideoIP() { return videoIP; }

    @Implementation protected void setDeviceName(String v) { deviceName = v; }
    @Implementation protected void setGameDomain(String v) { gameDomain = v; }
    @Implementation protected void setGameIP(String v) { gameIP = v; }
    @Implementation protected void setGfwIn(boolean v) { gfwIn = v; }
    @Implementation protected void setInterface(String v) { iface = v; }
    @Implementation protected void setLogLevel(String v) { logLevel = v; }
    @Implementation protected void setPeriod(int v) { period = v; }
    @Implementation protected void setProxy(String v) { proxy = v; }
    @Implementation protected void setProxyMode(int v) { proxyMode = v; }
    @Implementation protected void setUniqueId(String v) { uniqueId = v; }
    @Implementation protected void setVideoDomain(String v) { videoDomain = v; }
    @Implementation protected void setVideoIP(String v) { videoIP = v; }
}

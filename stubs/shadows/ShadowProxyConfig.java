// Stand-in for the Go side of export.ProxyConfig (the Go engine is not served; a shadow registered
// in robolectric.properties): the values set on a ProxyConfig stay on it.
package shadows;

import export.ProxyConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProxyConfig.class)
public class ShadowProxyConfig {
    private String cookie, dns, ip, mask;
    private long iMask, mtu;

    @Implementation
    protected static int __New() {
        return ShadowKey.refnums.incrementAndGet();
    }

    @Implementation protected String getCookie() { return cookie; }
    @Implementation protected String getDns() { return dns; }
    @Implementation protected long getIMask() { return iMask; }
    @Implementation protected String getIP() { return ip; }
    @Implementation protected String getMask() { return mask; }
    @Implementation protected long getMtu() { return mtu; }

    @Implementation protected void setCookie(String v) { cookie = v; }
    @Implementation protected void setDns(String v) { dns = v; }
    @Implementation protected void setIMask(long v) { iMask = v; }
    @Implementation protected void setIP(String v) { ip = v; }
    @Implementation protected void setMask(String v) { mask = v; }
    @Implementation protected void setMtu(long v) { mtu = v; }
}

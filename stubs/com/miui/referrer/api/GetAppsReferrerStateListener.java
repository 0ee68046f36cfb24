// Stand-in for the Xiaomi GetApps referrer API (not served by any registry). AppsFlyer's SDK
// implements this interface and uses the client only when the client class is present, which it
// is not here, so the interface is all it needs.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
}

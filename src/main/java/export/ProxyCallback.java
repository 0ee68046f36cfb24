/*
 * Callback the engine reports through: bandwidth up and down figures, log messages, and process
 * events carrying a handle and a ProxyConfig.
 */
package export;

public interface ProxyCallback {
    void bindwidthPeriod(long up, long down);

    void log(String message);

    void process(long handle, String message, ProxyConfig proxyConfig);
}

// Stand-in for the Xray core library (libv2ray, native code built with gomobile): the callbacks that
// the core calls when its loop starts and stops.
package libv2ray;

public interface CoreCallbackHandler {
    long onEmitStatus(long status, String message);

    long shutdown();

    long startup();
}

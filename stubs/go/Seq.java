// Stand-in for the Xray core library's gomobile runtime (go.Seq): the real one is native code that
// no registry serves. It only keeps the context that the app hands to the core.
package go;

public abstract class Seq {
    private static volatile Object context;

    private Seq() {}

    public static void setContext(Object ctx) {
        context = ctx;
    }
}

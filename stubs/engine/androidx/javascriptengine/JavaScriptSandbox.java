/*
 * Stand-in for androidx.javascriptengine's JavaScriptSandbox, which no registry here serves: only
 * the members Engine.kt calls. Each isolate evaluates with Mozilla Rhino on the JVM.
 */
package androidx.javascriptengine;

import android.content.Context;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public final class JavaScriptSandbox implements AutoCloseable {
    private boolean closed;

    private JavaScriptSandbox() {}

    /** Rhino runs wherever the JVM does. */
    public static boolean isSupported() {
        return true;
    }

    public static Future<JavaScriptSandbox> createConnectedInstanceAsync(Context context) {
        return CompletableFuture.completedFuture(new JavaScriptSandbox());
    }

    public synchronized JavaScriptIsolate createIsolate() {
        if (closed) throw new IllegalStateException("sandbox closed");
        return new JavaScriptIsolate();
    }

    @Override
    public synchronized void close() {
        closed = true;
    }
}

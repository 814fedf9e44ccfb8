/*
 * Stand-in for androidx.javascriptengine's JavaScriptIsolate, which no registry here serves: only
 * the members Engine.kt calls. One Rhino global scope per isolate, evaluated on one thread of its
 * own; a result comes back as its String form, an error as a failed future.
 */
package androidx.javascriptengine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class JavaScriptIsolate implements AutoCloseable {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "js-isolate");
        t.setDaemon(true);
        return t;
    });
    private Scriptable scope;

    JavaScriptIsolate() {}

    public Future<String> evaluateJavaScriptAsync(String code) {
        return thread.submit(() -> {
            Context cx = Context.enter();
            try {
                cx.setOptimizationLevel(-1);
                cx.setLanguageVersion(Context.VERSION_ES6);
                if (scope == null) scope = cx.initStandardObjects();
                Object result = cx.evaluateString(scope, code, "isolate", 1, null);
                return result == null || result == Context.getUndefinedValue() ? "" : Context.toString(result);
            } finally {
                Context.exit();
            }
        });
    }

    @Override
    public void close() {
        thread.shutdownNow();
    }
}

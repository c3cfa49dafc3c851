package com.rallalor.egretwebview;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** assets/egret/native.js run in a JavaScript engine, as the page runs it after each load. */
public class NativeJsTest {

    /** What the app adds to the page as __NativeExternalInterface: records each call. */
    public static class Bridge {
        public final List<String> calls = new ArrayList<>();

        public boolean call(String name, Object value) {
            calls.add(name + "=" + Context.toString(value));
            return true;
        }
    }

    @Test
    public void bridgeReportsRunningForwardsCallsAndRunsAddedCallbacks() throws Exception {
        String nativeJs = new String(Files.readAllBytes(Paths.get("src/main/assets/egret/native.js")), StandardCharsets.UTF_8);
        Context cx = Context.enter();
        try {
            ScriptableObject page = cx.initStandardObjects();
            Bridge bridge = new Bridge();
            ScriptableObject.putProperty(page, "window", page);
            ScriptableObject.putProperty(page, "__NativeExternalInterface", Context.javaToJS(bridge, page));
            cx.evaluateString(page, nativeJs, "native.js", 1, null);
            assertEquals("@onState={\"state\":\"running\"}", bridge.calls.get(0));

            cx.evaluateString(page, "var heard = [];"
                    + "egret.ExternalInterface.addCallback('onLoginSuccess', function (v) { heard.push(v); });"
                    + "egret.ExternalInterface.call('login', 'now');"
                    + "__nativeCallJs('onLoginSuccess', 'u1');"
                    + "__nativeCallJs('notAdded', 'x');", "page", 1, null);
            assertEquals("login=now", bridge.calls.get(1));
            assertEquals("u1", cx.evaluateString(page, "heard.join(',')", "page", 1, null));
        } finally {
            Context.exit();
        }
    }
}

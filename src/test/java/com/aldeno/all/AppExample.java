/*
 * Runs each bridged module end to end under Robolectric with no JavaScript runtime, and prints
 * what comes back. JsHost plays the JS side: it builds modules from their packages and records the
 * events they emit. await turns a Promise-taking call into a blocking result. The test drives the
 * go module from initEnv through three analyses to deinitEnv, then streams half a second of audio,
 * then launches both WeChat callback activities to show whether each handed its intent on and
 * finished.
 */
package com.aldeno.all;

import android.app.Activity;
import android.content.Intent;

import com.aldeno.all.wxapi.WXEntryActivity;
import com.aldeno.all.wxapi.WXPayEntryActivity;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sensetime.reactnativegogame.SJGoGameModule;
import com.sensetime.reactnativegogame.SJGoGamePackage;
import com.wechatlib.WeChatLibModule;
import com.zenvabex.rnliveaudiostream.RNLiveAudioStreamModule;
import com.zenvabex.rnliveaudiostream.RNLiveAudioStreamPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The start, in React Native's and WeChat's place: mvn -q test -Dtest=AppExample */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * A 5x5 Go game record in SGF: black at cc, white at dc, black at cd, then a white pass (the
     * empty W[]). The tests derive their expected winrates and own maps from these four moves.
     */
    public static final String SGF = "(;GM[1]SZ[5];B[cc];W[dc];B[cd];W[])";

    /** React Native's JS side: keeps the events that modules emit. */
    public static class JsHost extends ReactApplicationContext {
        /**
         * Each entry is {eventName, data}. The list is copy-on-write because modules add entries
         * from another thread while the tests poll its size, which the audio tests' wait loops
         * depend on.
         */
        public final List<Object[]> events = new CopyOnWriteArrayList<>();

        public JsHost() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
            // Whatever interface is asked for, the same lambda comes back cast to the device event
            // emitter, so emit(name, data) only appends to events.
            return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> events.add(new Object[] {name, data});
        }

        /** The package's module. Off aarch64 the module loads no engine: the stand-in is loaded here. */
        @SuppressWarnings("unchecked")
        public <M extends NativeModule> M module(ReactPackage reactPackage) {
            // Takes the first created module, and each package used here returns exactly one. The
            // cast to M is unchecked, so a wrong target type shows up as a ClassCastException at
            // the caller's assignment.
            M module = (M) reactPackage.createNativeModules(this).get(0);
            if (reactPackage instanceof SJGoGamePackage) {
                System.loadLibrary("go_game_analyze");
            }
            return module;
        }
    }

    /** What the call's promise resolves, or rejects, with: the first argument that it is given. */
    public static Object await(Consumer<Promise> call) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        // The proxy answers every Promise method the same way, so resolve(value) yields value and
        // reject(throwable) yields the throwable. Only the first settlement counts, because a
        // completed future ignores later complete calls.
        call.accept((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> answer.complete(args[0])));
        // Waits at most ten seconds; if the call never settles its promise, the caller fails with
        // TimeoutException.
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        JsHost host = new JsHost();
        SJGoGameModule go = host.module(new SJGoGamePackage());
        RNLiveAudioStreamModule audio = host.module(new RNLiveAudioStreamPackage());
        // multiply resolves a double, so this prints 42.0.
        print("multiply(6, 7)", promise -> go.multiply(6, 7, promise));
        // initEnv runs before the analyses and deinitEnv after them; in the module test each one
        // resolves the engine code 0.
        print("initEnv", go::initEnv);
        print("goWinningCurve", promise -> go.goWinningCurve(SGF, 0, true, "config", "model", promise));
        print("goEngineAnalyze", promise -> go.goEngineAnalyze(SGF, 0, 2, "config", "model", promise));
        print("goEngineSituationAnalyze", promise -> go.goEngineSituationAnalyze(SGF, 0, 2, 1, "config", "model", promise));
        print("deinitEnv", go::deinitEnv);
        // With bufferSize 6000, each data event carries 6000 Base64-encoded bytes, which is 8000
        // characters without line wraps.
        print("init", promise -> audio.init(JavaOnlyMap.of("sampleRate", 8000, "bufferSize", 6000), promise));
        audio.start();
        // Events are emitted off this thread while it sleeps; stop ends the stream.
        Thread.sleep(500);
        audio.stop();
        // If no event arrived within the 500 ms, this throws IndexOutOfBoundsException.
        Object[] first = host.events.get(0);
        System.out.println(host.events.size() + " events, the first " + first[0] + " of " + first[1].toString().length() + " chars");
        for (Class<? extends Activity> callback : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // Addresses the callback explicitly by this app's package and class name and adds the
            // command-type extra that the callbacks receive.
            Intent intent = new Intent().setClassName("com.aldeno.all", callback.getName()).putExtra("_wxapi_command_type", 1);
            Activity activity = Robolectric.buildActivity(callback, intent).create().get();
            // handledIntents is static and never cleared, so it holds intents from every earlier
            // launch in this JVM; contains checks membership, not position.
            System.out.println(callback.getSimpleName() + ": handed on " + WeChatLibModule.handledIntents.contains(activity.getIntent())
                    + ", finishing " + activity.isFinishing());
        }
    }

    private static void print(String call, Consumer<Promise> method) throws Exception {
        // Prints the call label and whatever the promise settled with, whether a resolved value or
        // a rejection argument.
        System.out.println(call + " -> " + await(method));
    }
}

/*
 * React Native module, registered as "SJGoGame", that forwards JavaScript calls to JNI functions
 * and answers each call through its Promise. The static block loads the native libraries only when
 * the device reports an arm64 architecture. multiply, initEnv and deinitEnv call native code
 * directly on the calling thread. The three Go analysis methods instead queue their work on one
 * shared single-thread executor, so analyses run one at a time in the order they are submitted.
 * Each analysis serialises the object the native code returns to JSON, and any Throwable rejects
 * the promise.
 */
package com.sensetime.reactnativegogame;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@ReactModule(name = SJGoGameModule.NAME)
public class SJGoGameModule extends ReactContextBaseJavaModule {
    public static final String NAME = "SJGoGame";
    /**
     * Shared by all three analysis methods. It is created on first use and recreated when the
     * previous executor has terminated.
     */
    private ExecutorService winningExecutor;

    static {
        // 判断当前设备的架构
        if (isArm64Architecture()) {
            // These loads run only when isArm64Architecture returns true. On other devices the
            // native methods below stay unlinked.
            System.loadLibrary("go_game_analyze");
            System.loadLibrary("cpp");
        } else {
            // 当前设备不支持加载该库
            System.out.println("Unsupported architecture, native library not loaded.");
        }
    }
    public SJGoGameModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * The application context is passed through to the native side, and the double result is
     * returned to JavaScript unchanged.
     */
    @ReactMethod
    public void multiply(double a, double b, Promise promise) {
        double result = nativeMultiply(a, b, getReactApplicationContext());
        promise.resolve(result);
    }

    /**
     * Resolves with whatever int status the native initialisation returns, so JavaScript has to
     * interpret that value itself.
     */
    @ReactMethod
    public void initEnv(Promise promise) {
        int result = nativeInitEnv();
        promise.resolve(result);
    }

    @ReactMethod
    public void deinitEnv(Promise promise) {
        int result = nativeDeinitEnv();
        promise.resolve(result);
    }

    @ReactMethod
    public void goWinningCurve(final String sgf, final int rule, final Boolean includeOwnMap, final String config_path, final String model_path, final Promise promise) {
        // Lazy creation. Because the same check appears in every analysis method, all of them
        // share this single worker thread.
        if (winningExecutor == null || winningExecutor.isTerminated()) {
            winningExecutor = Executors.newSingleThreadExecutor();
        }
        Log.i("sjgogame_log", "goWinningCurve winningExecutor start");
        winningExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Log.i("sjgogame_log", "goWinningCurve winningExecutor run");
                try {
                    // The native signature takes an int flag, so true becomes 1 and false becomes
                    // 0. A null Boolean throws while unboxing, and the catch below turns that into
                    // a rejection.
                    int include_own_map = includeOwnMap ? 1 : 0;
                    WinRes s = nativeGoWinningCurve(sgf, rule, include_own_map, config_path, model_path);
                    promise.resolve(s.toJsonString());
                } catch (Throwable e) {
                    promise.reject(e);
                }
            }
        });

    }

    /**
     * Runs a move analysis on the shared executor. The native AnalyzeResult is resolved as a JSON
     * string.
     */
    @ReactMethod
    public void goEngineAnalyze(final String sgf, final int rule, final int number_move, final String config_path, final String model_path, final Promise promise) {
        if (winningExecutor == null || winningExecutor.isTerminated()) {
            winningExecutor = Executors.newSingleThreadExecutor();
        }
        winningExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Log.i("sjgogame_log", "goEngineAnalyze winningExecutor run");
                try {
                    AnalyzeResult s = nativeGoEngineAnalyze(sgf, rule, number_move, config_path, model_path);
                    promise.resolve(s.toJsonString());
                } catch (Throwable e) {
                    promise.reject(e);
                }
            }
        });
    }

    /**
     * Same queueing as the other analyses, with an extra stage count passed to native code.
     * Resolves SituationAnalyzeResult as JSON.
     */
    @ReactMethod
    public void goEngineSituationAnalyze(final String sgf, final int rule, final int number_move, final int number_stage, final String config_path, final String model_path, final Promise promise) {
        if (winningExecutor == null || winningExecutor.isTerminated()) {
            winningExecutor = Executors.newSingleThreadExecutor();
        }
        winningExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Log.i("sjgogame_log", "goEngineSituationAnalyze winningExecutor run");
                try {
                    SituationAnalyzeResult s = nativeGoEngineSituationAnalyze(sgf, rule, number_move, number_stage, config_path, model_path);
                    promise.resolve(s.toJsonString());
                } catch (Throwable e) {
                    promise.reject(e);
                }
            }
        });
    }
    /**
     * JNI entry points implemented in the libraries loaded above. The analysis functions build and
     * return the Java result objects.
     */
    private static native double nativeMultiply(double a, double b, Context context);
    private static native int nativeInitEnv();

    private static native int nativeDeinitEnv();

    private static native WinRes nativeGoWinningCurve(String sgf, int rule, int includeOwnMap, String config_path, String model_path);

    private static native AnalyzeResult nativeGoEngineAnalyze(String sgf, int rule, int number_move, String config_path, String model_path);

    private static native SituationAnalyzeResult nativeGoEngineSituationAnalyze(String sgf, int rule, int number_move, int number_stage, String config_path, String model_path);

    /**
     * Only an exact "aarch64" match counts. For example, "x86_64" or "armv7l" returns false, and
     * so does a missing property.
     */
    private static boolean isArm64Architecture() {
        String architecture = System.getProperty("os.arch");
        return "aarch64".equals(architecture);
    }
}

/*
 * Pins the go module's promise results against AppExample's four-move game: arithmetic, engine
 * setup codes, the winning curve with and without an own map, move suggestions and a position map.
 * Results arrive as JSON strings, which are either parsed with Gson into WinRes or
 * SituationAnalyzeResult or compared verbatim. The last test shows that calls made without waiting
 * settle in the order they were made.
 */
package com.sensetime.reactnativegogame;

import static com.aldeno.all.AppExample.SGF;
import static com.aldeno.all.AppExample.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldeno.all.AppExample;
import com.facebook.react.bridge.PromiseImpl;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SJGoGameModuleTest {
    private final SJGoGameModule module = new AppExample.JsHost().module(new SJGoGamePackage());

    @Test
    public void multiplyResolvesTheProduct() throws Exception {
        assertEquals(42.0, await(promise -> module.multiply(6, 7, promise)));
    }

    @Test
    public void initEnvResolvesTheEngineCode() throws Exception {
        assertEquals(0, await(module::initEnv));
    }

    @Test
    public void deinitEnvResolvesTheEngineCode() throws Exception {
        assertEquals(0, await(module::deinitEnv));
    }

    @Test
    public void goWinningCurveGivesBlacksShareAfterEachMoveAndTheOwnMap() throws Exception {
        Object json = await(promise -> module.goWinningCurve(SGF, 0, true, "c", "m", promise));
        WinRes res = new Gson().fromJson((String) json, WinRes.class);
        float[] ownMap = new float[25];
        // The own map indexes a point as y*5+x, with SGF letter a as 0. So cc is 12 and cd is 17
        // (black, +1), and dc is 13 (white, -1).
        ownMap[12] = ownMap[17] = 1;
        ownMap[13] = -1;
        assertEquals(0, res.code);
        // Black stones over all stones after each move: 1/1, 1/2, 2/3, and 2/3 again after the
        // white pass.
        assertArrayEquals(new float[] {1f, 0.5f, 2f / 3, 2f / 3}, res.winrate, 1e-6f);
        assertArrayEquals(ownMap, res.ownMap, 0);
    }

    @Test
    public void goWinningCurveLeavesOwnMapOutUnlessAskedFor() throws Exception {
        // Passing false drops ownMap and Gson omits the null field; as a float, 2/3 prints as
        // 0.6666667.
        assertEquals("{\"code\":0,\"winrate\":[1.0,0.5,0.6666667,0.6666667]}",
                await(promise -> module.goWinningCurve(SGF, 0, false, "c", "m", promise)));
    }

    @Test
    public void goWinningCurveRejectsWhatTheQueuedCallThrows() throws Exception {
        // A null Boolean for the own-map flag makes the queued call throw. The promise is then
        // rejected with the exception itself, which await returns.
        assertTrue(await(promise -> module.goWinningCurve(SGF, 0, null, "c", "m", promise)) instanceof NullPointerException);
    }

    @Test
    public void goEngineAnalyzeListsTheFirstEmptyPoints() throws Exception {
        assertEquals("{\"code\":0,\"turn\":\"W\",\"result\":["
                        + "{\"move\":1,\"movePv\":\"ba\",\"moveStr\":\"ba\",\"whitelead\":-2.0,\"winrate\":0.75,\"visits\":1},"
                        + "{\"move\":2,\"movePv\":\"ca\",\"moveStr\":\"ca\",\"whitelead\":-2.0,\"winrate\":0.75,\"visits\":1}]}",
                await(promise -> module.goEngineAnalyze(SGF.replace(")", ";B[aa])"), 0, 2, "c", "m", promise)));
    }

    @Test
    public void goEngineSituationAnalyzeMapsThePositionAfterTheFirstMoves() throws Exception {
        // With these arguments the map covers only the first two moves: cc (+1) and dc (-1).
        Object json = await(promise -> module.goEngineSituationAnalyze(SGF, 0, 2, 1, "c", "m", promise));
        float[] ownMap = new float[25];
        ownMap[12] = 1;
        ownMap[13] = -1;
        assertArrayEquals(ownMap, new Gson().fromJson((String) json, SituationAnalyzeResult.class).ownMap, 0);
    }

    @Test
    public void queuedCallsResolveInTheOrderTheyWereMade() throws Exception {
        List<String> order = new CopyOnWriteArrayList<>();
        // These two promises are not awaited; their resolve callbacks only record a label.
        module.goEngineSituationAnalyze(SGF, 0, 4, 1, "c", "m", new PromiseImpl(args -> order.add("situation"), null));
        module.goWinningCurve(SGF, 0, true, "c", "m", new PromiseImpl(args -> order.add("curve"), null));
        // Only the third call is awaited, and its resolver records its label before completing the
        // await. The assertion therefore checks that the first two had already settled, whatever
        // their larger or smaller counts.
        await(promise -> module.goEngineAnalyze(SGF, 0, 400, "c", "m", new PromiseImpl(args -> {
            order.add("analyze");
            promise.resolve(null);
        }, null)));
        assertEquals(List.of("situation", "curve", "analyze"), order);
    }
}

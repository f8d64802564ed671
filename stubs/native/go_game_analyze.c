/*
 * Stand-in for the Go analysis engine that SJGoGameModule loads as libgo_game_analyze.so: it replays
 * the SGF's moves (no captures) and answers from the stones on the board. rule, number_stage and the
 * two paths are not used.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define PKG "com/sensetime/reactnativegogame/"
#define MODULE(name) JNICALL Java_com_sensetime_reactnativegogame_SJGoGameModule_##name
#define SET(kind, obj, cls, name, sig, value) (*env)->Set##kind##Field(env, obj, (*env)->GetFieldID(env, cls, name, sig), value)

typedef struct {
    int size, black, white, moves, lastColor;
    float board[25 * 25];
} Game;

static double blackShare(const Game *g) {
    return g->black + g->white == 0 ? 0.5 : (double) g->black / (g->black + g->white);
}

/* Plays at most limit moves (all when limit < 0); curve, if given, gets black's share after each. */
static void replay(JNIEnv *env, jstring sgf, int limit, Game *g, float *curve) {
    const char *s = (*env)->GetStringUTFChars(env, sgf, NULL), *p = strstr(s, "SZ[");
    memset(g, 0, sizeof(Game));
    g->size = p ? atoi(p + 3) : 19;
    if (g->size < 1 || g->size > 25) g->size = 19;
    for (p = s; (p = strchr(p, ';')) != NULL && (limit < 0 || g->moves < limit); p++) {
        int color = p[1] == 'B' ? 1 : p[1] == 'W' ? -1 : 0, x, y;
        if (color == 0 || p[2] != '[') continue;
        if ((x = p[3] - 'a') >= 0 && x < g->size && (y = p[4] - 'a') >= 0 && y < g->size) g->board[y * g->size + x] = color;
        g->black = g->white = 0;
        for (int i = 0; i < g->size * g->size; i++) g->black += g->board[i] == 1, g->white += g->board[i] == -1;
        g->lastColor = color;
        if (curve) curve[g->moves] = (float) blackShare(g);
        g->moves++;
    }
    (*env)->ReleaseStringUTFChars(env, sgf, s);
}

static void setFloats(JNIEnv *env, jobject obj, jclass cls, const char *field, const float *values, int n) {
    jfloatArray array = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, array, 0, n, values);
    SET(Object, obj, cls, field, "[F", array);
}

JNIEXPORT jdouble MODULE(nativeMultiply)(JNIEnv *env, jclass m, jdouble a, jdouble b, jobject context) {
    return a * b;
}

JNIEXPORT jint MODULE(nativeInitEnv)(JNIEnv *env, jclass m) {
    return 0;
}

JNIEXPORT jint MODULE(nativeDeinitEnv)(JNIEnv *env, jclass m) {
    return 0;
}

JNIEXPORT jobject MODULE(nativeGoWinningCurve)(JNIEnv *env, jclass m, jstring sgf, jint rule, jint includeOwnMap,
                                               jstring configPath, jstring modelPath) {
    Game g;
    jclass cls = (*env)->FindClass(env, PKG "WinRes");
    jobject result = (*env)->AllocObject(env, cls);
    float *curve = malloc(sizeof(float) * ((*env)->GetStringUTFLength(env, sgf) + 1));
    replay(env, sgf, -1, &g, curve);
    setFloats(env, result, cls, "winrate", curve, g.moves);
    free(curve);
    if (includeOwnMap == 1) setFloats(env, result, cls, "ownMap", g.board, g.size * g.size);
    return result;
}

JNIEXPORT jobject MODULE(nativeGoEngineAnalyze)(JNIEnv *env, jclass m, jstring sgf, jint rule, jint numberMove,
                                                jstring configPath, jstring modelPath) {
    Game g;
    jclass cls = (*env)->FindClass(env, PKG "AnalyzeResult"), single = (*env)->FindClass(env, PKG "SingleAnalyzeResult");
    jobject result = (*env)->AllocObject(env, cls);
    replay(env, sgf, -1, &g, NULL);
    int empty = g.size * g.size - g.black - g.white, n = numberMove < 0 ? 0 : numberMove < empty ? numberMove : empty;
    jobjectArray entries = (*env)->NewObjectArray(env, n, single, NULL);
    for (int i = 0, k = 0; k < n; i++) {
        if (g.board[i] != 0) continue;
        char letters[3] = {'a' + i % g.size, 'a' + i / g.size, 0};
        jobject entry = (*env)->AllocObject(env, single);
        jstring str = (*env)->NewStringUTF(env, letters);
        SET(Int, entry, single, "move", "I", i);
        SET(Object, entry, single, "moveStr", "Ljava/lang/String;", str);
        SET(Object, entry, single, "movePv", "Ljava/lang/String;", str);
        SET(Double, entry, single, "winrate", "D", blackShare(&g));
        SET(Double, entry, single, "whitelead", "D", g.white - g.black);
        SET(Int, entry, single, "visits", "I", 1);
        (*env)->SetObjectArrayElement(env, entries, k++, entry);
    }
    SET(Object, result, cls, "turn", "Ljava/lang/String;", (*env)->NewStringUTF(env, g.lastColor == 1 ? "W" : "B"));
    SET(Object, result, cls, "result", "[L" PKG "SingleAnalyzeResult;", entries);
    return result;
}

JNIEXPORT jobject MODULE(nativeGoEngineSituationAnalyze)(JNIEnv *env, jclass m, jstring sgf, jint rule, jint numberMove,
                                                         jint numberStage, jstring configPath, jstring modelPath) {
    Game g;
    jclass cls = (*env)->FindClass(env, PKG "SituationAnalyzeResult");
    jobject result = (*env)->AllocObject(env, cls);
    replay(env, sgf, numberMove, &g, NULL);
    setFloats(env, result, cls, "ownMap", g.board, g.size * g.size);
    return result;
}

/*
 * Gson-serialisable holder for a native engine analysis: a code, a turn and per-move results.
 */
package com.sensetime.reactnativegogame;

import com.google.gson.Gson;

class AnalyzeResult {
    public int code;
    public String turn;
    public SingleAnalyzeResult[] result;

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}

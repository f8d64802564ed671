/*
 * Gson-serialisable result of a situation analysis: a code plus an ownership array.
 */
package com.sensetime.reactnativegogame;

import com.google.gson.Gson;

class SituationAnalyzeResult {
    public int code;
    public float[] ownMap;

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}

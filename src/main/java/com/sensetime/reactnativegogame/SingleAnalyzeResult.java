/*
 * Per-move entry of AnalyzeResult, serialised through Gson as part of its parent.
 */
package com.sensetime.reactnativegogame;

class SingleAnalyzeResult {
    public int move;
    public String movePv;
    public String moveStr;
    public double whitelead;
    public double winrate;
    public int visits;
}

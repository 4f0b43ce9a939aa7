/*
 * Hooks that signal the start, per-position progress and finish of a process.
 */
package com.briralix.chris.concordian._interface;

public interface IAdapterProcess {
    void onProcess(int pos);
    void onProcessStart();
    void onProcessFinish();
}

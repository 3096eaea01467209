package com.norvabex.nativediagnostic.libs.oneDiagLib.diagtests;

/** Told when a DiagTimer runs out. */
public interface ITimerListener {
    void timeout();
}

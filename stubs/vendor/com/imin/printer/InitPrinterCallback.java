/*
 * Stand-in for the iMin printer SDK, which no registry serves: only the members that
 * ai.sytalio.print.BuiltinPrinters calls, around a plain built-in head that takes raw
 * bytes and answers through the callbacks.
 */
package com.imin.printer;

/** Told when the print service binds and when it goes away. */
public interface InitPrinterCallback {
    void onConnected();

    void onDisconnected();
}

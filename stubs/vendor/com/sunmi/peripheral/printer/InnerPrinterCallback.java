/*
 * Stand-in for the Sunmi printer SDK, which no registry serves: only the members that
 * ai.sytalio.print.BuiltinPrinters calls, around a plain built-in head that takes raw
 * bytes and answers through the callbacks.
 */
package com.sunmi.peripheral.printer;

/** Told when the print service binds and when it goes away. */
public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}

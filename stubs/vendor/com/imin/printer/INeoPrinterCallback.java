/*
 * Stand-in for the iMin printer SDK, which no registry serves: only the members that
 * ai.sytalio.print.BuiltinPrinters calls, around a plain built-in head that takes raw
 * bytes and answers through the callbacks.
 */
package com.imin.printer;

/** The answer to a print call. */
public abstract class INeoPrinterCallback {
    public abstract void onRunResult(boolean isSuccess);

    public abstract void onReturnString(String result);

    public abstract void onRaiseException(int code, String msg);

    public abstract void onPrintResult(int code, String msg);
}

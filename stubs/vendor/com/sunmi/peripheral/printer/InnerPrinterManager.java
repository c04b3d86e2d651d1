/*
 * Stand-in for the Sunmi printer SDK, which no registry serves: only the members that
 * ai.sytalio.print.BuiltinPrinters calls, around a plain built-in head that takes raw
 * bytes and answers through the callbacks.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;

/** Binds the print service of this device's built-in head. */
public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    /** The one head of this device. */
    public final SunmiPrinterService service = new SunmiPrinterService();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        callback.onConnected(service);
        return true;
    }

    public boolean hasPrinter(SunmiPrinterService service) {
        return service.updatePrinterState() != 505;
    }
}

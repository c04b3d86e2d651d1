/*
 * Stand-in for the iMin printer SDK, which no registry serves: only the members that
 * ai.sytalio.print.BuiltinPrinters calls, around a plain built-in head that takes raw
 * bytes and answers through the callbacks.
 */
package com.imin.printer;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/** The print service of this device's built-in head. */
public class PrinterHelper {
    private static final PrinterHelper INSTANCE = new PrinterHelper();
    private static volatile PrinterHelper service;

    /** As getPrinterStatus answers: 0 ready, -1 or 1 no head, 3 cover open, 7 out of paper. */
    public volatile int status = 0;
    /** A jammed head takes no data and reports each run as failed, while its status reads on as before. */
    public volatile boolean jammed = false;
    /** Index into getPrinterPaperTypeList. */
    public volatile int paperType = 0;
    /** The bytes that reached the paper. */
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public static PrinterHelper getInstance() {
        return INSTANCE;
    }

    /** The bound service, or null before initPrinterService. */
    public static Object getNeoPrinterService() {
        return service;
    }

    public boolean initPrinterService(Context context, InitPrinterCallback callback) {
        service = this;
        callback.onConnected();
        return true;
    }

    public void initPrinter(String packageName, INeoPrinterCallback callback) {
        if (callback != null) callback.onRunResult(true);
    }

    public int getPrinterStatus() {
        return status;
    }

    public List<String> getPrinterPaperTypeList() {
        return Arrays.asList("80mm", "58mm");
    }

    public int getPrinterPaperType() {
        return paperType;
    }

    public synchronized void sendRAWData(byte[] data, INeoPrinterCallback callback) {
        if (!jammed) printed.write(data, 0, data.length);
        if (callback != null) callback.onRunResult(!jammed);
    }
}

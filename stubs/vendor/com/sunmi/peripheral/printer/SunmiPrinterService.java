/*
 * Stand-in for the Sunmi printer SDK, which no registry serves: only the members that
 * ai.sytalio.print.BuiltinPrinters calls, around a plain built-in head that takes raw
 * bytes and answers through the callbacks.
 */
package com.sunmi.peripheral.printer;

import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import java.io.ByteArrayOutputStream;

/** The built-in head. */
public class SunmiPrinterService implements IInterface {
    private final Binder binder = new Binder();
    private ByteArrayOutputStream buffer;

    /** As updatePrinterState answers: 1 ready, 4 out of paper, 5 overheated, 6 cover open, 505 no head. */
    public volatile int state = 1;
    /** As getPrinterPaper answers: 1 for 58 mm, 2 for 80 mm. */
    public volatile int paper = 2;
    /** The bytes that reached the paper. */
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Override
    public IBinder asBinder() {
        return binder;
    }

    public int updatePrinterState() {
        return state;
    }

    public int getPrinterPaper() {
        return paper;
    }

    public String getPrinterModal() {
        return Build.MODEL;
    }

    public String getPrinterSerialNo() {
        return Build.SERIAL;
    }

    public synchronized void enterPrinterBuffer(boolean clean) {
        buffer = new ByteArrayOutputStream();
    }

    public synchronized void sendRAWData(byte[] data, InnerResultCallback callback) {
        (buffer != null ? buffer : printed).write(data, 0, data.length);
        if (callback != null) callback.onRunResult(true);
    }

    public synchronized void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback callback) {
        if (commit && buffer != null) printed.write(buffer.toByteArray(), 0, buffer.size());
        buffer = null;
        callback.onPrintResult(0, null);
    }
}

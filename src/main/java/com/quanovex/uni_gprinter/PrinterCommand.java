package com.quanovex.uni_gprinter;

/**
 * Command set a printer is driven with: ESC/POS receipts, TSPL labels or CPCL.
 */
public enum PrinterCommand {
    ESC, TSC, CPCL
}

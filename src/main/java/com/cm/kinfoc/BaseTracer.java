package com.cm.kinfoc;

/**
 * A tracer that can send itself: its record goes to KInfocClient under its table name.
 */
public abstract class BaseTracer extends AbstractTracer {

    public BaseTracer(String name) {
        super(name);
    }

    public void report() {
        if (isValidate()) {
            onPreReport();
            KInfocClient.getInstance().reportData(getName(), toInfocString());
            onPostReport();
        }
    }
}

/*
 * Tracer base that calls setForceReportEnabled for each instance it constructs.
 */
package com.cm.infoc;

import com.cm.kinfoc.BaseTracer;

public class act extends BaseTracer {

    public act(String name) {
        super(name);

        setForceReportEnabled();
    }
}

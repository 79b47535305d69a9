package com.talvitec.engine;

import java.util.Vector;

/** Receives the progress of a query and the trace it found. */
public interface QueryFeedback {
    void setSystemInfo(int ncpu, int memmax, int swapmax);

    void setProgressAvail(boolean available);

    void setProgress(int pwlistnum, int vmtotal, int vmavail, int vmtmp, int swapfree, int swaptotal,
            int swaptmp, int user, int sys, int time);

    void setLength(int length);

    void setCurrent(int current);

    void setTrace(char result, Vector trace, int index);
}

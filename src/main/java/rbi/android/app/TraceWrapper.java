/*
 * Wraps a Firebase Performance Trace so it can be started and stopped only once, recording a Clock
 * reading at each point. Start must come before stop, and stop before getDurationMicroseconds.
 * Out-of-order or repeated calls throw the matching checked exception and leave the trace
 * untouched.
 */
package rbi.android.app;

import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.util.Clock;
import com.google.firebase.perf.util.Timer;

class TraceWrapper {
    public Trace trace;
    public Clock clock;
    public Timer startTime;
    public Timer endTime;

    private boolean hasStarted = false;
    private boolean hasEnded = false;

    public TraceWrapper(Trace trace, Clock clock) {
        this.trace = trace;
        this.clock = clock;
    }

    public void startTraceAndTrack() throws TraceAlreadyStartedException {
        if (this.hasStarted) {
            throw new TraceAlreadyStartedException();
        }

        this.hasStarted = true;
        this.trace.start();

        // Taken after trace.start, so the measured span begins just after the trace does.
        this.startTime = this.clock.getTime();
    }

    public void stopTraceAndTrack() throws TraceNotStartedException, TraceAlreadyStoppedException {
        if (!this.hasStarted) {
            throw new TraceNotStartedException();
        }

        if (this.hasEnded) {
            throw new TraceAlreadyStoppedException();
        }

        this.hasEnded = true;
        this.trace.stop();

        this.endTime = this.clock.getTime();
    }

    /*

    Return the Duration in Microseconds

     */
    public long getDurationMicroseconds() throws TraceNotStoppedException {
        if (!this.hasEnded) {
            throw new TraceNotStoppedException();
        }

        // Microseconds between the start and end readings, both taken from the same clock.
        return this.startTime.getDurationMicros(this.endTime);
    }
}

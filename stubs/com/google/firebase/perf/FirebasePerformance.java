// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf), which no
// registry here serves: only the members this app calls. The monitoring back end is not rebuilt;
// a trace keeps its own name, times and attributes.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
  private static final FirebasePerformance INSTANCE = new FirebasePerformance();

  public static FirebasePerformance getInstance() {
    return INSTANCE;
  }

  public Trace newTrace(String name) {
    return new Trace(name);
  }
}

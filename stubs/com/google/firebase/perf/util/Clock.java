// Stand-in for Firebase Performance's Clock (see FirebasePerformance): reads the time as a Timer.
package com.google.firebase.perf.util;

public class Clock {
  public Timer getTime() {
    return new Timer();
  }
}

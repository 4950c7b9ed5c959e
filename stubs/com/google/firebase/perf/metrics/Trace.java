// Stand-in for Firebase Performance's Trace (see FirebasePerformance): keeps its name, the times it
// was started and stopped, and its attributes; nothing is sent anywhere.
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {
  private final String name;
  private final Map<String, String> attributes = new HashMap<>();
  private long startNanos;
  private long stopNanos;

  public Trace(String name) {
    this.name = name;
  }

  public void start() {
    startNanos = System.nanoTime();
  }

  public void stop() {
    stopNanos = System.nanoTime();
  }

  /**
   * Unlike Firebase, no attribute limits are enforced.
   */
  public void putAttribute(String attribute, String value) {
    attributes.put(attribute, value);
  }

  public String getAttribute(String attribute) {
    return attributes.get(attribute);
  }
}

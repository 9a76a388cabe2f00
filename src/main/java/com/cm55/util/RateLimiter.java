/*
 * tryAcquire refuses while the time since the last accepted call is under both maxDelay and rate
 * times the last duration that markElapsed recorded. With the defaults, 50 ms of work blocks the
 * next call for 500 ms, never more than 1000.
 */
package com.cm55.util;

public class RateLimiter {
  
  private long lastDuration;
  
  private long lastTime;
  
  private int rate;
  
  private int maxDelay;
  
  public RateLimiter() {
    rate = 10;
    maxDelay = 1000;
  }
  
  public RateLimiter(int rate, int maxDelay) {
    this.rate = rate;
    this.maxDelay = maxDelay;
  }
  
  public boolean tryAcquire() {
    long thisTime = System.currentTimeMillis();
    long passedTime = thisTime - lastTime; 
    if (maxDelay > passedTime && (lastDuration * rate) > (passedTime)) {
      return false;
    } else {
      lastTime = thisTime;
      return true;
    }
  }
  
  public void markElapsed() {
    lastDuration = System.currentTimeMillis() - lastTime;
  }
}

package com.google.ads;

/**
 * Stand-in for the ad SDK's ad helper, which no registry serves: Medusa_Activity holds one and
 * calls a() when it pauses. No ads are shown here.
 */
public final class h {
  public void a() {
  }
}

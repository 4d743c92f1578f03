package com.google.ads;

/**
 * Stand-in for the ad SDK's internal round interface, which no registry serves: one call applies
 * one round to the shared r state its implementation holds.
 */
interface s {
  void a(byte[] input, byte[] output);
}

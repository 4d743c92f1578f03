package com.google.ads;

/**
 * Stand-in for the ad SDK's internal round interface, which no registry serves: one call applies
 * one round to the shared CipherState its implementation holds.
 */
interface BlockTransform {
  void apply(byte[] input, byte[] output);
}

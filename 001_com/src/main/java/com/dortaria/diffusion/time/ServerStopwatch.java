/*
 * A Stopwatch subclass with no members of its own, so it behaves exactly like Stopwatch.
 */
package com.dortaria.diffusion.time;

public class ServerStopwatch extends Stopwatch {
}

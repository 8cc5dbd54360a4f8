package com.apptimize;

public interface Stopwatch {

  long getElapsed();
  void start();
  void stop();
  void reset();

}

package com.dalvevia.Radyab5;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}

/*
 * Declares a constant holding this package's C2D_MESSAGE permission name.
 */
package com.norlanex.lfs;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.norlanex.lfs.permission.C2D_MESSAGE";
  }
}

package com.tornedex.servicerecognition;

public final class Manifest {
  public static final class permission {
    /**
     * Permission required to receive C2DM messages.
     */
    public static final String C2D_MESSAGE = "com.tornedex.servicerecognition.permission.C2D_MESSAGE";
  }
}

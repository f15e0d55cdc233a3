package jp.DrateVex.logres;

public final class Manifest {
  public static final class permission {
    /**
     * Same permission string as the com.norlanex.lfs Manifest constant.
     */
    public static final String C2D_MESSAGE = "com.norlanex.lfs.permission.C2D_MESSAGE";
  }
}

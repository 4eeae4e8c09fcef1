/*
 * Exposes one custom permission name as a constant string for code references.
 */
package com.obtarel.a12024374;

public final class Manifest {
   public static final class permission {
      public static final String C2D_MESSAGE = "com.obtarel.a12024374.permission.C2D_MESSAGE";
   }
}

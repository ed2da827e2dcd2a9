/*
 * Declares the app's custom permission name for receiving ADM messages as a constant.
 */
package de.talsanor.sportschau.android;

public final class Manifest {

   public static final class permission {
      public static final String RECEIVE_ADM_MESSAGE = "de.talsanor.sportschau.android.permission.RECEIVE_ADM_MESSAGE";
   }
}

/*
 * Declares one method through which a String result is handed back.
 */
package de.talsanor.sportschau.android.widget;

public interface AsyncCallback {

   public void onPostExecute(String result);
}

/*
 * Holds fixed integer resource ids for a title, a message and a button.
 */
package app.resources;

public abstract class ResourceIds {
   public static final int titleResId = 2131886637;

   public static final int messageResId = 2131886649;

   public static final int buttonResId = 2131886650;
}

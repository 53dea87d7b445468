/*
 * Declares a public helper class that has no fields or methods.
 */
package rms.printdaily.com.recipeapp.helper;

public class HelperModBus {
}

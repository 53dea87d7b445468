/*
 * Three public permission flags, read, write and approve, each false until set.
 */
package rms.printdaily.com.recipeapp.object;

public class JsonAccessObject {
    public boolean read;
    public boolean write;
    public boolean approve;
}

/*
 * Holds two public filename strings, a physical one and an azure one, both null until assigned.
 */
package rms.printdaily.com.recipeapp.object;

public class FileObject {
    public String physicalFilename;
    public String azureFilename;
}

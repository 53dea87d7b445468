/*
 * Builds a local path from the directory, a random UUID file name and the lower-cased original
 * extension, e.g. "Photo.JPG" gives "dir/<uuid>.jpg"; a name with no dot uses the whole name as
 * the extension.
 */
package rms.printdaily.com.recipeapp.helper;

import java.util.UUID;

public class HelperUpload {
    public String GetLocalBlobPath(String directory, String localFileName){
        String fileExtension = GetFileExtension(localFileName).toLowerCase();
        String newFileName = UUID.randomUUID().toString();

        return directory + "/" + newFileName + "." + fileExtension;
    }

    private String GetFileExtension(String localFileName){
        String[] parts = localFileName.split("\\.");

        return parts[parts.length - 1];
    }

}

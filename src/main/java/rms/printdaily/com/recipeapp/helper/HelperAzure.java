package rms.printdaily.com.recipeapp.helper;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

/**
 * Cloud (blob) storage rules: the quota check and the remote path of a new media file.
 */
public class HelperAzure {
    private Context mContext;

    public HelperAzure(Activity activity, Context context) {
        mContext = context;
        new HelperPrefs(mContext);
    }

    /**
     * Usage and quota are the MB figures stored at branch login. A quota of -1 means unlimited.
     */
    public boolean IsExceedQuota() {
        float storageUsage = HelperPrefs.GetPrefFloat("STORAGEUSAGE");
        float storageLimit = HelperPrefs.GetPrefFloat("STORAGELIMIT");

        return storageLimit != -1 && storageUsage >= storageLimit;
    }

    /**
     * Gives "<companyId>/<directory>/<uuid>.<ext>", the extension in lower case, e.g. "photo.JPG"
     * in "profile" gives "<companyId>/profile/<uuid>.jpg".
     */
    public String GetAzureBlobFilePath(String directory, String localFileName) {
        String[] parts = localFileName.split("\\.");
        String fileExtension = parts[parts.length - 1].toLowerCase();

        return HelperPrefs.GetPref("COMPANYID") + "/" + directory + "/" + UUID.randomUUID().toString() + "." + fileExtension;
    }
}

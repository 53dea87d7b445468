package rms.printdaily.com.recipeapp.helper;

import android.content.Context;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import rms.printdaily.com.recipeapp.object.JsonAssetCaseMedia;
import rms.printdaily.com.recipeapp.object.JsonStepObject;
import rms.printdaily.com.recipeapp.object.JsonWorkOrderMedia;

public class HelperImage {

    /**
     * Degrees to rotate the image so it shows upright, read from its EXIF orientation. The path may
     * be a URL or a local file. Throws if the image cannot be read.
     */
    public static float RotateImageIfRequired(String path) throws IOException {
        InputStream inputStream = path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path);
        try {
            ExifInterface exif = new ExifInterface(inputStream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * The whole file in Base64 on one line, so it can go inside a JSON string. An unreadable file
     * gives "".
     */
    public static String EncodeFileToBase64Binary(String filePath) {
        File file = new File(filePath);
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            int offset = 0;
            int read;
            while (offset < bytes.length && (read = fis.read(bytes, offset, bytes.length - offset)) > 0) {
                offset += read;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * "" when the step has no image, "UPLOADING" while its thumbnail is not ready (the server sets
     * it once the uploaded file has arrived), otherwise the thumbnail's relative path.
     */
    public static String CheckConditionImage(Context context, JsonStepObject step) {
        if (HelperString.IsNullOrEmpty(step.attachmentLocation)) {
            return "";
        }
        if (HelperString.IsNullOrEmpty(step.thumbnail)) {
            return "UPLOADING";
        }
        return step.thumbnail;
    }

    public static String CheckConditionVideo(Context context, JsonStepObject step) {
        return CheckConditionVideo(step.isVimeoConverted, step.vimeoVideoUrl, step.vimeoPictureUrl);
    }

    public static String CheckConditionVideo(Context context, JsonAssetCaseMedia media) {
        return CheckConditionVideo(media.isVimeoConverted, media.vimeoVideoUrl, media.vimeoPictureUrl);
    }

    public static String CheckConditionVideo(Context context, JsonWorkOrderMedia media) {
        return CheckConditionVideo(media.isVimeoConverted, media.vimeoVideoUrl, media.vimeoPictureUrl);
    }

    /**
     * "UPLOADING" while the video is marked not converted or has no URL yet (the same rule the
     * screens use before playing it), otherwise its preview picture URL (the video URL when there
     * is no picture).
     */
    private static String CheckConditionVideo(String isConverted, String videoUrl, String pictureUrl) {
        if ("false".equalsIgnoreCase(isConverted) || HelperString.IsNullOrEmpty(videoUrl)) {
            return "UPLOADING";
        }
        return HelperString.IsNullOrEmpty(pictureUrl) ? videoUrl : pictureUrl;
    }
}

/*
 * Holds static helpers for the file browser and viewer. splitPath divides a path into its folder
 * and last name. setViewForFileItem picks an icon by item type. getErrorToastMessage maps server
 * error codes to text. The filename helpers gather image names from a listing, store them as JSON
 * for the image viewer and find the matching row again; getImageViewActivityIntent builds the
 * intent that opens that viewer.
 */
package pe.valtatra.aircomicviewer.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import pe.valtatra.aircomicviewer.R;
import pe.valtatra.aircomicviewer.list_items.FileItem;
import pe.valtatra.aircomicviewer.list_items.ServerItem;

public class Util {

    private Util() {
    }

    public static String[] splitPath(String remotePath) {
        // One trailing separator is dropped first, so "/a/b/" splits the same way as "/a/b".
        if (remotePath.endsWith("/") || remotePath.endsWith("\\")) {
            remotePath = remotePath.substring(0, remotePath.length() - 1);
        }
        String path[] = new String[2];
        // A '/' anywhere wins: "/a/b" gives pos 2, so the result is ["/a", "b"]. Only a path with
        // no '/' is split on '\'.
        int pos = remotePath.lastIndexOf('/');
        if (pos == -1) {
            // For "C:\x\y", pos is 4, so the result is ["C:\x", "y"].
            pos = remotePath.lastIndexOf('\\');
            // Windows path
            path[1] = remotePath.substring(pos + 1);
            path[0] = remotePath.substring(0, pos);
        } else { // Unix path
            path[1] = remotePath.substring(pos + 1);
            path[0] = remotePath.substring(0, pos);
        }

        return path;
    }


    public static void setViewForFileItem(FileItem file, ImageView fileTypeView) {
        // An item whose type matches none of these branches keeps whatever image the view already
        // shows.
        if (file.getType() == FileItem.TYPE_DIRECTORY) {// Directory
            fileTypeView.setImageResource(R.drawable.circle_directory);
        } else if (file.getType() == FileItem.TYPE_IMAGE
                || file.getType() == FileItem.TYPE_COMPRESSED_IMAGE) { // Image
            fileTypeView.setImageResource(R.drawable.circle_image);
        } else if (file.getType() == FileItem.TYPE_COMPRESSED) { // File
            fileTypeView.setImageResource(R.drawable.circle_archive);
        } else if (file.getType() == ServerItem.TYPE_ACS) {
            fileTypeView.setImageResource(R.drawable.circle_acs);
        } else if (file.getType() == FileItem.TYPE_INTERNAL_SDCARD) {
            fileTypeView.setImageResource(R.drawable.circle_phone);
        } else if (file.getType() == FileItem.TYPE_EXTERNAL_SDCARD) {
            fileTypeView.setImageResource(R.drawable.circle_sd_card);
        }
    }

    public static void setViewForFileItem(FileItem file, ImageView fileTypeView, TextView fileNameView) {
        setViewForFileItem(file, fileTypeView);
        fileNameView.setText(file.getName());
    }

    public static String getErrorToastMessage(Context context, int errorCode) {
        String errorMessage;
        // Each listed code gets its own message, and any other code falls back to the generic
        // network failure text.
        switch (errorCode) {
            case 302:
                errorMessage = context.getString(R.string.error_wrong_password);
                break;
            case 305:
                errorMessage = context.getString(R.string.error_file_not_found);
                break;
            case 309:
                errorMessage = context.getString(R.string.error_invalid_image_file);
                break;
            case 308:
                errorMessage = context.getString(R.string.error_network_address_fail);
                break;
            case 307:
                errorMessage = context.getString(R.string.error_network_connection_failed);
                break;
            default:
                errorMessage = context.getString(R.string.error_network_fail);
        }

        return errorMessage;
    }

    public static Intent getImageViewActivityIntent(Context context) {
        Intent mainIntent = new Intent();
        String packageName = context.getPackageName();
        // The component is an alias name inside this app's own package, and no action or data is
        // set, so the caller adds any extras.
        mainIntent.setComponent(new ComponentName(packageName,
                packageName + ".aliasImageViewActivity"));
        return mainIntent;
    }


    public static void writeFilenameList(Context context, List<String> filenameList) {
        // MODE_PRIVATE replaces any earlier contents, so the file holds only the latest list.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(
                "imageFiles.dat", Context.MODE_PRIVATE))) {
            outputStreamWriter.write(new Gson().toJson(filenameList));
            outputStreamWriter.flush();
        } catch (IOException e) {
            // Write failures are only logged, so callers cannot tell whether the list was stored.
            Log.e("hong", "writeFilenameList error", e);
        }
    }


    public static void getFilenameAndWrite(Context context, List<FileItem> fileList,
                                           int fileType, List<String> filenameList) {
        getFilenameAndWriteAndGetPos(context, fileList, fileType, filenameList, null);
    }

    /**
     * Names of items of fileType are appended to filenameList in listing order. The return value
     * is the index of the last item named name, or 0 when no item matches or name is null.
     * Example: [dir "a", image "b", image "c"], image type, name "c" gives the list ["b", "c"] and
     * returns 1.
     */
    public static int getFilenameAndWriteAndGetPos(Context context, List<FileItem> fileList,
                                                   int fileType, List<String> filenameList,
                                                   String name) {
        int curPos = 0;
        for (FileItem item : fileList) {
            if (item.getType() == fileType) {
                filenameList.add(item.getName());
                if (item.getName().equals(name)) {
                    // The index is taken in filenameList, so names already in the caller's list
                    // shift it.
                    curPos = filenameList.size() - 1;
                }
            }
        }

        // An empty result leaves the stored file from the previous call unchanged.
        if (!filenameList.isEmpty()) {
            Util.writeFilenameList(context, filenameList);
        }

        return curPos;
    }

    /**
     * The reverse of getFilenameAndWriteAndGetPos: the row of the image at imagePos among the
     * list's images (type 3 in a folder, 5 in an archive), or -1 when it holds fewer images.
     */
    public static int getImageRow(List<? extends FileItem> fileList, int imagePos) {
        for (int row = 0; row < fileList.size(); row++) {
            int type = fileList.get(row).getType();
            // Because && short-circuits, imagePos counts down only on image rows. For [dir, image,
            // image] with imagePos 1, the row returned is 2.
            if ((type == FileItem.TYPE_IMAGE || type == FileItem.TYPE_COMPRESSED_IMAGE) && imagePos-- == 0) {
                return row;
            }
        }
        return -1;
    }

}

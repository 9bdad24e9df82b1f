/*
 * Copies, lists and deletes files under the app's private files directory, and copies bundled
 * assets into it; every path argument is relative to that directory. Asset copying recurses
 * through AssetManager listings, creating folders and passing single files to copyFile, while
 * deleteRecursive removes children before their parent. All methods are static synchronized on the
 * class, so only one runs at a time across threads, and the copy methods log I/O errors rather
 * than throwing them.
 */
package com.dralatec.store.hotlanes;

import android.content.res.AssetManager;

import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class HotlanesUtils {

    private static final String TAG = "DRALATEC HotlanesUtils";

    /**
     * Returns a list of the paths for all files contained within the intial
     * base path. The Paths are relative to the base path given in.
     *
     * @param basePath relative path in LocalFS to start from
     * @return a list of relative file/folder paths (starting from basePath)
     */
    synchronized static List<String> getListPathsInLocalFS(String basePath) {
        // Only files are returned. Directories are walked but never listed themselves, so an empty
        // subfolder contributes nothing. Example: basePath a holding b/c.txt and d.txt gives
        // a/b/c.txt and a/d.txt, in the order listFiles returns them.
        File rootPath = DralatecApp.getAppContext().getFilesDir();
        File baseDir = new File(rootPath, basePath);

        File[] list = baseDir.listFiles();
        List<String> paths = new ArrayList<String>();

        // listFiles returns null when basePath is not an existing directory; then the list is empty.
        if (list == null) {
            return paths;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                paths.addAll(getListPathsInLocalFS(basePath + "/" + f.getName()));
            } else {
                paths.add(basePath + "/" + f.getName());
            }
        }

        return paths;
    }

    /**
     * Recursively copies a file or folder inside the files directory. A target folder that already
     * exists is deleted first, so the result mirrors the source. A missing source falls to the
     * file branch, where opening it throws and the error is logged.
     */
    static synchronized void copyOnFS(String sourcePath, String targetPath) {
        try {
            File rootPath = DralatecApp.getAppContext().getFilesDir();
            File sourceLocation = new File (rootPath, sourcePath);
            File targetLocation = new File (rootPath, targetPath);

            if (sourceLocation.isDirectory()) {
                if (targetLocation.exists()) { //clean target position
                    HotlanesUtils.deleteRecursive(targetPath);
                }
                targetLocation.mkdir();

                String[] children = sourceLocation.list();
                for (int i = 0; i < children.length; i++) {
                    copyOnFS(sourcePath + File.separator + children[i],
                            targetPath +File.separator + children[i]);
                }
            } else {

                // An existing target file is overwritten; the loop stops when read returns 0 or
                // -1.
                try (InputStream in = new FileInputStream(sourceLocation);
                     OutputStream out = new FileOutputStream(targetLocation)) {
                    // Copy the bits from input stream to output stream
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            StoreUtils.LogError(TAG, "I/O Exception (copyOnFS) " + e.getMessage());
        }
    }

    /**
     * An asset path with no listed children is treated as a file and copied. Otherwise its folder
     * is created in the files directory and each child is handled recursively. An empty path lists
     * the asset root, and its children are then used without a separator prefix.
     */
    static synchronized void copyFileOrDirFromAssetsToLocalFS(String path) {
        AssetManager assetManager = DralatecApp.getAppContext().getAssets();
        String assets[];
        try {
            StoreUtils.LogDebug(TAG, "copyFileOrDirFromAssetsToLocalFS() " + path);
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyFile(path);
            } else {
                File rootPath = DralatecApp.getAppContext().getFilesDir();
                StoreUtils.LogDebug(TAG, "path="+path);

                File  dir = new File (rootPath, path);
                if (!dir.exists()) {
                    // A failed mkdirs is only logged; copying continues, and each child copy then
                    // fails and is logged on its own.
                    if (!dir.mkdirs()) {
                        StoreUtils.LogError(TAG, "could not create dir in target: " + path);
                    }
                }
                for (int i = 0; i < assets.length; ++i) {
                    String p =  path.equals("") ? "" :  path  + File.separator;
                    copyFileOrDirFromAssetsToLocalFS(p + assets[i]);
                }
            }
        } catch (IOException ex) {
            StoreUtils.LogError(TAG, "I/O Exception " + ex.getMessage());
        }
    }

    /**
     * Returns the result of File.delete, which is false for a missing file or a non-empty folder.
     */
    public synchronized static boolean deleteFile(String filePath){
        File rootPath = DralatecApp.getAppContext().getFilesDir();
        File file = new File(rootPath, filePath);
        return file.delete();
    }

    /**
     * Copies one asset to the same relative path in the files directory. The parent folder must
     * already exist, which copyFileOrDirFromAssetsToLocalFS ensures by creating it before
     * recursing.
     */
    private synchronized static void copyFile(String filename) {
        AssetManager assetManager = DralatecApp.getAppContext().getAssets();

        StoreUtils.LogDebug(TAG, "copyFile() " + filename);
        File rootPath = DralatecApp.getAppContext().getFilesDir();
        try (InputStream in = assetManager.open(filename);
             OutputStream out = new FileOutputStream(new File(rootPath, filename))) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (Exception e) {
            StoreUtils.LogError(TAG, "Exception in copyFile() of " + filename);
            StoreUtils.LogError(TAG, "Exception in copyFile() " + e.toString());
        }

    }

    /**
     * Deletes children depth-first, then the target itself. The result of the final delete is
     * ignored, so a missing path or a failed delete passes silently.
     */
    public synchronized static void deleteRecursive(String fileOrDirectory) {
        File rootPath = DralatecApp.getAppContext().getFilesDir();
        File targetLocation = new File(rootPath, fileOrDirectory);
        if (targetLocation.isDirectory())
            for (File child : targetLocation.listFiles())
                deleteRecursive(fileOrDirectory + File.separator + child.getName());

        targetLocation.delete();

    }
}

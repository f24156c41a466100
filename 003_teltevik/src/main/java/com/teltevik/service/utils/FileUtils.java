package com.teltevik.service.utils;

import com.teltevik.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Static file helpers for listing, copying, writing and reading files. Failures are logged and
 * reported as false or null rather than thrown.
 */
public class FileUtils {

    private static final String TAG = "TeltevikFileUtils";

    /**
     * Returns a list of file names in dirPath
     *
     * @param dirPath the absolute path of the dir to list all files
     * @param sortOrder 0-no sorting, <0 case-insensitive sorting in reverse order, >0 case-insensitive sorting in
     * direct order
     * @return List containing all file names in dirPath,
     * or null if the path is invalid or IO error occurs
     */
    public static List<String> getFileNames(String dirPath, int sortOrder) {
        List<String> filesList = new ArrayList<String>();
        File fileDir = new File(dirPath);

        // A missing path or a non-directory returns null. An existing empty dir returns an empty
        // list.
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            Log.w(true, TAG, "Invalid dir path: " + fileDir);
            return null;
        }
        String[] files = fileDir.list();
        if (files == null) {
            Log.w(true, TAG, "Could not get listing of files in dir: " + fileDir);
            return null;
        }
        // Arrays.asList gives a fixed-size list backed by the array. Sorting and reversing work in
        // place, but callers cannot add or remove entries.
        filesList = Arrays.asList(files);

        if (sortOrder != 0) {
            Collections.sort(filesList, String.CASE_INSENSITIVE_ORDER);
            if(sortOrder < 0) {
                // Reversing after the case-insensitive sort gives descending order: ["b","A","c"]
                // sorts to ["A","b","c"] and then becomes ["c","b","A"].
                Collections.reverse(filesList);
            }
        }
        return filesList;
    }

    /**
     * Copies file from srcFilePath to destFilePath
     *
     * @param destFilePath absolute path of destination file
     * @param srcFilePath absolute path of source file
     * @param overwriteExisting should overwrite existing file, if exists
     * @return true if file was copied successfully, false otherwise
     */
    public static boolean copyFile(String srcFilePath, String destFilePath, boolean overwriteExisting) {
        Log.i(TAG, "Copying file from: " + srcFilePath + "to: " + destFilePath);

        try {
            File srcFile = new File(srcFilePath);
            if (!srcFile.exists()) {
                Log.e(true, TAG, "Source file doesn't exist");
                return false;
            }
            File destFile = new File(destFilePath);
            if(destFile.exists()) {
                if(overwriteExisting) {
                    Log.v(TAG, "Source file exists, deleting");
                    destFile.delete();
                } else {
                    Log.w(true, TAG, "Source file exists, and not deleting");
                    return false;
                }
            }
            return copyFile(srcFile, destFile);
        } catch (SecurityException e) {
            Log.e(true, TAG, "Could not copy file: ", e);
            return false;
        }
    }

    /**
     * Copies file from srcFile to destFile using FileChannels
     *
     * @param srcFile
     * @param destFile
     * @return true if file was copied successfully, false otherwise
     */
    public static boolean copyFile(File srcFile, File destFile) {
        FileChannel in = null;
        FileChannel out = null;
        Log.i(TAG, "Copying file from: " + srcFile.getAbsolutePath() + "to: " + destFile.getAbsolutePath());

        try {
            in = new FileInputStream(srcFile).getChannel();
            // FileOutputStream creates the destination, or truncates it if it already exists.
            out = new FileOutputStream(destFile).getChannel();

            long size = in.size();
            // The whole source is mapped read-only as one buffer. A zero-length file maps to an
            // empty buffer, and the copy still returns true.
            MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0, size);
            out.write(buf);

            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }

            return true;
        } catch (IOException e) {
            Log.e(true, TAG, "Could not copy file: ", e);
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e1) {
                Log.e(true, TAG, "Could not close in channel: ", e1);
            }

            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e1) {
                Log.e(true, TAG, "Could not close out channel: ", e1);
            }
            return false;
        }
    }

    /**
     * Saves data to destFile (one long string).
     * Note: Creates destFile if does not exists
     * @return true if successful, false otherwise
     */
    public static boolean saveDataToFile(File destFile, String data) {
        Log.v(TAG, "saving data to file: " + destFile.getAbsolutePath() + ". Data is: " + data);
        BufferedOutputStream outputStreamWriter = null;
        try {
            if(!destFile.exists()) {
                Log.v(TAG, "Creating file");
                destFile.createNewFile();
            }
            outputStreamWriter = new BufferedOutputStream(new FileOutputStream(destFile));
            // Data is written as UTF-8. A null data argument throws a NullPointerException, which
            // is not caught here.
            outputStreamWriter.write(data.getBytes("UTF-8"));
            outputStreamWriter.flush();
            outputStreamWriter.close();
            return true;
        } catch (FileNotFoundException e) {
            Log.e(true, TAG, "Could not save data to file cause it was not found: ", e);
            return false;
        } catch (IOException e) {
            Log.e(true, TAG, "Could not save data to file.", e);
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e1) {
                    Log.e(true, TAG, "Could not close output stream", e1);
                }
            }
            return false;
        }
    }

    /**
     * Returns file content as a string
     * @param file
     * @return the file content, or null if it could not be read
     */
    public static String getFileContent(File file) {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;

        try {
            fis = new FileInputStream(file);
            // The reader decodes with the platform default charset.
            isr = new InputStreamReader(fis);
            bufferedReader = new BufferedReader(isr);
            String line;
            StringBuilder fileContent = new StringBuilder();
            // readLine strips line terminators, and the lines are appended with no separator, so
            // "a\nb" comes back as "ab".
            while ((line = bufferedReader.readLine()) != null){
                fileContent.append(line);
            }

            fis.close();
            isr.close();
            bufferedReader.close();
            return fileContent.toString();
        } catch (IOException e) {
            Log.e(true, TAG, "Could not get file content: " + file.getAbsolutePath(), e);
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    Log.e(true, TAG, "Could not close input stream", e1);
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e1) {
                    Log.e(true, TAG, "Could not close input stream reader", e1);
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e1) {
                    Log.e(true, TAG, "Could not close buffered reader", e1);
                }
            }

            // Null means a read error. An empty file returns an empty string, not null.
            return null;
        }
    }
}

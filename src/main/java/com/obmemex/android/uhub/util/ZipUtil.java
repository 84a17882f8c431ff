package com.obmemex.android.uhub.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ZipUtil.
 */
public class ZipUtil {

    /**
     * decompression file into the target directory.
     * @param sourceFile the zip file
     * @param targetDir the directory the entries are written to
     * @return 0 on success, -1 on failure
     */
	public static int unZip(String sourceFile, String targetDir) {  
        int res = 0;
        ZipInputStream inZip = null;
        int BUFFER = 4096; // 4 k
        try {
            FileInputStream fis = new FileInputStream(sourceFile);
            inZip = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry zipEntry = null;
            
            BufferedOutputStream bos = null;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                try {
                    Log.i("Unzip: ", "=" + zipEntry);
                    byte[] data = new byte[BUFFER];
                    String szName = zipEntry.getName();
                    // targetDir is joined by plain string concatenation, so it must end with a
                    // separator, as in "/sdcard/out/" + "a.txt".
                    File f = new File(targetDir + szName);
                    
                    //Check local is there is the file which will be unzip, if
                    // true
                    //it have to change the filename of unzip file
                    if (f.exists() && !zipEntry.isDirectory()) {
                        // A name clash is resolved by inserting "_" and a yyyyMMddHHmmss timestamp
                        // before the last dot. A name without a dot makes substring throw, which
                        // fails that entry.
                        f = new File(targetDir + szName.substring(0, szName.lastIndexOf(".")) + "_" + getTime() + szName.substring(szName.lastIndexOf(".")));
                    }
                    
                    // the entry has to stay inside the target directory
                    if (!isInsideDir(new File(targetDir), f)) {
                        throw new IOException("Entry is outside of the target dir: " + szName);
                    }
                    
                    //check parent file is exists, but sometimes there is not in mid
                    // so need to check
                    File pf = new File(f.getParent());
                    // Parent directories are created here because an archive does not have to list
                    // directory entries before the files inside them.
                    if (!pf.exists()) {
                    	pf.mkdirs();
                    }
                    if (zipEntry.isDirectory()) {
                        f.mkdirs();
                        continue;
                    }
                    
                    FileOutputStream fos = new FileOutputStream(f);
                    bos = new BufferedOutputStream(fos, BUFFER);
                    int readLen = 0;
                    // put data to bos and out.
                    while ((readLen = inZip.read(data, 0, BUFFER)) != -1) {
                        bos.write(data, 0, readLen);
                    }
                    bos.flush();
                    bos.close();
                } catch(Exception e) {
                    // Any failure sets the result to -1. The return value does not say which
                    // entries were written.
                    res = -1;
                } finally {
                    if (bos != null) {
                        bos.flush();
                        bos.close();
                    }
                }
            }
            
        } catch (Exception cpe) {
            res = -1;
        } finally {
            if (inZip != null) {
                try {
                    inZip.close();
                } catch(IOException e) {
                    res = -1;
                }
            }
        }
        
        return res;
    }
    
    private static boolean isInsideDir(File dir, File f) throws IOException {
        String dirPath = dir.getAbsoluteFile().getCanonicalPath();
        String filePath = f.getAbsoluteFile().getCanonicalPath();
        // A trailing separator is added so that "/data/out2" does not count as inside "/data/out".
        // The directory itself is also not inside.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }
    
    public static String getTime() {
        // The time has one-second resolution and uses the default time zone.
        SimpleDateFormat mDateFmt = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentTime = mDateFmt.format(new Date());
        return currentTime;
    }


}

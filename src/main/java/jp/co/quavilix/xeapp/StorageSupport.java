/*
 * Reports the free space available to the app under a path, in whole mebibytes, using StatFs.
 */
package jp.co.quavilix.xeapp;

import android.os.StatFs;

public class StorageSupport
{
    // 空き容量取得(ＭＢ単位)
    public static int getAvailableStorageSizeMB(String path)
    {
        StatFs stat = new StatFs(path);
        // Integer division truncates, so 3,000,000 bytes gives 2.
        return (int)(stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024));
    }
}

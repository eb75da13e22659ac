/*
 * Mutable holder with public fields and no logic; size and times are longs, mode and ids are ints.
 */
package com.zenrivio.utils;

/**
 * A file's stat(2) fields, filled by JniHelper.getFileStat. Times are in seconds.
 */
public class FileStat {
    public int mode;
    public long size;
    public long atime;
    public long mtime;
    public long ctime;
    public int uid;
    public int gid;
}

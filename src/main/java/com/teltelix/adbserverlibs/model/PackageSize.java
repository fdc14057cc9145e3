/*
 * Holds one package's storage use in bytes. The test expects allAppSize to equal the other three
 * added together.
 */
package com.teltelix.adbserverlibs.model;

public class PackageSize {
    public long allAppSize;
    public long appSize;
    public long dataSize;
    public long cacheSize;

    public PackageSize(long allAppSize, long appSize, long dataSize, long cacheSize) {
        this.allAppSize = allAppSize;
        this.appSize = appSize;
        this.dataSize = dataSize;
        this.cacheSize = cacheSize;
    }
}

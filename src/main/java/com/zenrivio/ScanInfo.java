/*
 * Serializable holder for a scanned file's path, name, size and hash; hash starts null.
 */
package com.zenrivio;

import java.io.Serializable;

public class ScanInfo implements Serializable {
    public String path;
    public int size;
    public String name;
    public String hash;

    public ScanInfo() {
        path = "";
        name = "";
        size = 0;
    }

}

/*
 * Pairs a file name with its full contents, as the file tasks produce or consume them.
 */
package com.caldefen.android;

public final class FileEntry {

    public final String name;
    public final byte[] data;

    public FileEntry(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }
}

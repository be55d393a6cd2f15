package com.britenia.zanplayer.component.download;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes through to a RandomAccessFile already positioned at startOffset, so the file pointer
 * tells how far the download has reached. close() leaves the file open for its owner.
 */
public class RandomAccesFileOutputStream extends OutputStream {
    private final RandomAccessFile raf;

    public RandomAccesFileOutputStream(RandomAccessFile raf, long startOffset) throws IOException {
        this.raf = raf;
        raf.seek(startOffset);
    }

    @Override
    public void write(int b) throws IOException {
        raf.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        raf.write(b, off, len);
    }
}

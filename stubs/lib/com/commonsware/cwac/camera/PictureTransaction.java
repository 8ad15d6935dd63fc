// Stand-in for CWAC-Camera PictureTransaction (not served): which forms of a picture to deliver, and to which host.
package com.commonsware.cwac.camera;

public class PictureTransaction {
    final CameraHost host;
    boolean needBitmap = false;
    boolean needByteArray = true;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }

    public PictureTransaction needBitmap(boolean needBitmap) {
        this.needBitmap = needBitmap;
        return this;
    }

    public PictureTransaction needByteArray(boolean needByteArray) {
        this.needByteArray = needByteArray;
        return this;
    }
}

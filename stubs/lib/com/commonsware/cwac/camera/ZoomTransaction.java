// Stand-in for CWAC-Camera ZoomTransaction (not served): the zoom level asked of the stand-in camera.
package com.commonsware.cwac.camera;

public class ZoomTransaction {
    final int level;

    ZoomTransaction(int level) {
        this.level = level;
    }
}

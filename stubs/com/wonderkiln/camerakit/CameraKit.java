// Stand-in for CameraKit's CameraKit constants: CameraKit is not served and the camera is a device,
// so CameraView here draws and captures plain frames.
package com.wonderkiln.camerakit;

public final class CameraKit {

    private CameraKit() {
    }

    public static final class Constants {
        public static final int FACING_BACK = 0;
        public static final int FACING_FRONT = 1;

        private Constants() {
        }
    }
}

// Stand-in for CameraKit's captured image: CameraKit is not served and the camera is a device;
// it holds the JPEG frame the stand-in CameraView made.
package com.wonderkiln.camerakit;

public class CameraKitImage {

    private final byte[] jpeg;

    public CameraKitImage(byte[] jpeg) {
        this.jpeg = jpeg;
    }

    public byte[] getJpeg() {
        return jpeg;
    }
}

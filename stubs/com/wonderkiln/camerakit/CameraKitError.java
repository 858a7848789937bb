// Stand-in for CameraKit's error event: CameraKit is not served and the camera is a device.
// The stand-in camera never fails, so nothing is carried.
package com.wonderkiln.camerakit;

public class CameraKitError {
}

// Stand-in for CameraKit's video event: CameraKit is not served and the camera is a device.
// The stand-in camera records no video, so nothing is carried.
package com.wonderkiln.camerakit;

public class CameraKitVideo {
}

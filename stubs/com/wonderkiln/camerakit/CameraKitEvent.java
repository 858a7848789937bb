// Stand-in for CameraKit's generic event: CameraKit is not served and the camera is a device.
// The stand-in camera sends none, so nothing is carried.
package com.wonderkiln.camerakit;

public class CameraKitEvent {
}

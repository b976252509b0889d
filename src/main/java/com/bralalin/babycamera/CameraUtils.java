package com.bralalin.babycamera;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {

    /**
     * The supported size equal to width x height, else the one nearest to it.
     */
    public static Camera.Size getPreferPreviewSize(int width, int height, List<Camera.Size> sizes) {
        Camera.Size nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int distance = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (distance < nearestDistance) {
                nearest = size;
                nearestDistance = distance;
            }
        }
        return nearest;
    }
}

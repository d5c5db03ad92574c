// Stand-in for the Android Image Cropper's CropImageView: only holds the Guidelines enum (there is
// no on-screen editor).
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        ON_TOUCH, ON, OFF
    }
}

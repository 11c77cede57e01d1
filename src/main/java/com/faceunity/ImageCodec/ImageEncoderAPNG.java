/*
 * Create wraps a native APNG encoder handle, returning null when native code gives back zero; all
 * other work uses the inherited ImageEncoder methods.
 */
package com.faceunity.ImageCodec;

public class ImageEncoderAPNG extends ImageEncoder{
    public static ImageEncoderAPNG Create(ImageCodecAPI.FuImageCodecErrorCode errorCode){
        long nativeObject = nCreate(errorCode);
        if (nativeObject == 0){
            return null;
        }
        return new ImageEncoderAPNG(nativeObject);
    }

    private ImageEncoderAPNG(long obj){
        super(obj);
    }

    private static native long nCreate(ImageCodecAPI.FuImageCodecErrorCode errorCode);
}

/*
 * Wraps a native GIF encoder handle and adds GIF-only settings to the shared ImageEncoder calls.
 * Create turns a zero handle into null. Otherwise the base class stores the handle, and each
 * setter here reads it through GetNativeObject and forwards it with the caller's error holder.
 */
package com.faceunity.ImageCodec;

public class ImageEncoderGIF extends ImageEncoder{
    public static ImageEncoderGIF Create(ImageCodecAPI.FuImageCodecErrorCode errorCode){
        long nativeObject = nCreate(errorCode);
        if (nativeObject == 0){
            return null;
        }
        return new ImageEncoderGIF(nativeObject);
    }

    /**
     * 设置用于计算颜色调色板的图像大小。
     *
     * @param colorImageWidth 图像宽度
     * @param colorImageHeight 图像高度
     * @param errorCode 错误码
     *
     * @return 如果成功，则返回 true，否则返回 false。
     */
    public boolean SetImageSizeToComputeColorTable(int colorImageWidth, int colorImageHeight, ImageCodecAPI.FuImageCodecErrorCode errorCode){
        // The handle comes from GetNativeObject, so after Destroy this passes 0 to native code.
        return nSetImageSizeToComputeColorTable(GetNativeObject(), colorImageWidth, colorImageHeight, errorCode);
    }

    /**
     * The transparency switch and its threshold are set by separate native calls, and nothing here
     * ties their order.
     */
    public boolean EnableTransparency(boolean enable, ImageCodecAPI.FuImageCodecErrorCode errorCode) {
        return nEnableTransparency(GetNativeObject(), enable, errorCode);
    }

    public boolean SetTransparentThreshold(int threshold, ImageCodecAPI.FuImageCodecErrorCode errorCode)
    {
        // The threshold is passed through as given, with no range check on the Java side.
        return nSetTransparentThreshold(GetNativeObject(), threshold, errorCode);
    }

    private ImageEncoderGIF(long obj){
        super(obj);
    }

    private static native long nCreate(ImageCodecAPI.FuImageCodecErrorCode errorCode);

    private static native boolean nSetImageSizeToComputeColorTable(long nativeObject, int colorImageWidth, int colorImageHeight, ImageCodecAPI.FuImageCodecErrorCode errorCode);

    private static native boolean nEnableTransparency(long nativeObject, boolean enable, ImageCodecAPI.FuImageCodecErrorCode errorCode);

    private static native boolean nSetTransparentThreshold(long nativeObject, int threshold, ImageCodecAPI.FuImageCodecErrorCode errorCode);
}

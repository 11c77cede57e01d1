/*
 * Wraps a native WebP encoder handle, adding a compression-method setting and getter to the shared
 * ImageEncoder calls; Create returns null when native code gives back a zero handle.
 */
package com.faceunity.ImageCodec;

public class ImageEncoderWebp extends ImageEncoder{
    public static ImageEncoderWebp Create(ImageCodecAPI.FuImageCodecErrorCode errorCode){
        long nativeObject = nCreate(errorCode);
        if (nativeObject == 0){
            return null;
        }
        return new ImageEncoderWebp(nativeObject);
    }

    /**
     * 设置编码器的压缩方法（工作量）。
     *
     * @param method 压缩方法值
     * @param errorCode 错误码
     * @return 操作成功返回 true，失败返回 false
     */
    public boolean SetMethod(int method, ImageCodecAPI.FuImageCodecErrorCode errorCode)
    {
        // Reads the package-private mNativeObject field directly rather than calling
        // GetNativeObject.
        return nSetMethod(mNativeObject, method, errorCode);
    }

    /**
     * 获取编码器的压缩方法（工作量）。
     *
     * @return 编码器的压缩方法值
     */
    public int GetMethod()
    {
        return nGetMethod(mNativeObject);
    }

    private ImageEncoderWebp(long obj){
        super(obj);
    }

    private static native long nCreate(ImageCodecAPI.FuImageCodecErrorCode errorCode);

    /**
     * Unlike the other natives these two are instance methods, so native code gets this object as
     * well as the handle.
     */
    private native boolean nSetMethod(long nativeObject, int method, ImageCodecAPI.FuImageCodecErrorCode errorCode);

    private native int nGetMethod(long nativeObject);
}

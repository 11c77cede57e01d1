package com.faceunity.ImageCodec;

/**
 * Thin wrapper around a native encoder handle; every call forwards mNativeObject, and a handle of
 * 0 means none was created or Destroy has run.
 */
public class ImageEncoder
{
    static {
        // Every subclass's Create runs after this, so the native library is in place first.
        ImageCodecAPI.LibraryLoader.Load();
    }

    /**
     * The handle is cleared whether or not native destroy succeeds, so a second Destroy or any
     * later call passes 0 to native code.
     */
    public boolean Destroy(ImageCodecAPI.FuImageCodecErrorCode errorCode)
    {
        boolean ret = nDestroy(mNativeObject, errorCode);
        mNativeObject = 0;
        return ret;
    }

    /**
     * Per-frame durations derived by native code from a frame rate; any of them can be passed as
     * the duration argument of EncodeImage.
     */
    public int[] GetImageDurationsFromFps(float fps, ImageCodecAPI.FuImageCodecErrorCode errorCode){
        return nGetImageDurationsFromFps(mNativeObject, fps, errorCode);
    }

    /**
     * 设置图像宽度。
     *
     * @param imageWidth 图像宽度
     * @param errorCode 错误码
     *
     * @return 如果成功，则返回 true，否则返回 false。
     */
    public boolean SetImageWidth(int imageWidth, ImageCodecAPI.FuImageCodecErrorCode errorCode){
        return nSetImageWidth(mNativeObject, imageWidth, errorCode);
    }

    /**
     * 设置图像高度。
     *
     * @param imageHeight 图像高度
     * @param errorCode 错误码
     *
     * @return 如果成功，则返回 true，否则返回 false。
     */
    public boolean SetImageHeight(int imageHeight, ImageCodecAPI.FuImageCodecErrorCode errorCode){
        return nSetImageHeight(mNativeObject, imageHeight, errorCode);
    }

    /**
     * 设置图像质量。
     *
     * @param quality 图像质量
     * @param errorCode 错误码
     *
     * @return 如果成功，则返回 true，否则返回 false。
     */
    public boolean SetImageQuality(int quality, ImageCodecAPI.FuImageCodecErrorCode errorCode){
        return nSetImageQuality(mNativeObject, quality, errorCode);
    }

    /**
     * 设置图像写入路径。
     *
     * @param writePath 图像写入路径
     * @param errorCode 错误码
     *
     * @return 如果成功，则返回 true，否则返回 false。
     */
    public boolean SetImageWritePath(String writePath, ImageCodecAPI.FuImageCodecErrorCode errorCode){
        return nSetImageWritePath(mNativeObject, writePath, errorCode);
    }

    /**
     * 获取图像宽度。
     *
     * @return 图像宽度
     */
    public int GetImageWidth(){
        return nGetImageWidth(mNativeObject);
    }

    /**
     * 获取图像高度。
     *
     * @return 图像高度
     */
    public int GetImageHeight(){
        return nGetImageHeight(mNativeObject);
    }

    /**
     * 获取图像质量。
     *
     * @return 图像质量
     */
    public int GetImageQuality(){
        return nGetImageQuality(mNativeObject);
    }

    /**
     * 设置编码器执行时的工作线程数量。
     *
     * @param threadCount 线程数量
     * @param errorCode 错误码
     * @return 操作成功返回 true，失败返回 false 并填充错误码
     */
    public boolean SetThreadCount(int threadCount, ImageCodecAPI.FuImageCodecErrorCode errorCode)
    { return nSetThreadCount(mNativeObject, threadCount, errorCode); }

    /**
     * 重置编码器状态，以便重新编码新的图像序列。
     *
     * @param errorCode 错误码
     * @return 如果成功返回 true，否则返回 false。
     */
    public boolean Reset(ImageCodecAPI.FuImageCodecErrorCode errorCode){
        return nReset(mNativeObject, errorCode);
    }

    /**
     * 执行编码操作并完成图像编码。
     *
     * @param errorCode 错误码
     *
     * @return 如果成功则返回 true，否则返回 false。
     */
    public boolean Finish(ImageCodecAPI.FuImageCodecErrorCode errorCode){
        return nFinish(mNativeObject, errorCode);
    }

    /**
     * Adds one frame of raw pixels; frameChannels and frameStride describe the row layout of
     * imageData, and duration is that frame's display time. The image size must be set first, or
     * native code reports IMAGE_SIZE_NOT_SET.
     */
    public boolean EncodeImage(byte[] imageData, int frameChannels, int frameStride, int duration, ImageCodecAPI.FuImageCodecErrorCode errorCode){
        return nEncodeImage(mNativeObject, imageData, frameChannels, frameStride, duration, errorCode);
    }

    public long GetNativeObject()
    {
        return mNativeObject;
    }

    /**
     * Only subclasses create instances, through their Create factories, which return null instead
     * of wrapping a 0 handle.
     */
    protected ImageEncoder(long nativeObject)
    {
        mNativeObject = nativeObject;
    }

    private static native boolean nDestroy(long nativeObject, ImageCodecAPI.FuImageCodecErrorCode errorCode);

    private static native int[] nGetImageDurationsFromFps(long nativeObject, float fps, ImageCodecAPI.FuImageCodecErrorCode errorCode);

    private static native boolean nSetImageWidth(long nativeObject, int imageWidth, ImageCodecAPI.FuImageCodecErrorCode errorCode);

    private static native boolean nSetImageHeight(long nativeObject, int imageHeight, ImageCodecAPI.FuImageCodecErrorCode errorCode);

    private static native boolean nSetImageQuality(long nativeObject, int quality, ImageCodecAPI.FuImageCodecErrorCode errorCode);

    private static native boolean nSetImageWritePath(long nativeObject, String writePath, ImageCodecAPI.FuImageCodecErrorCode errorCode);

    private static native int nGetImageWidth(long nativeObject);

    private static native int nGetImageHeight(long nativeObject);

    private static native int nGetImageQuality(long nativeObject);

    private static native boolean nSetThreadCount(long nativeObject, int threadCount, ImageCodecAPI.FuImageCodecErrorCode errorCode);

    private static native boolean nReset(long nativeObject, ImageCodecAPI.FuImageCodecErrorCode errorCode);

    private static native boolean nFinish(long nativeObject, ImageCodecAPI.FuImageCodecErrorCode errorCode);

    private static native boolean nEncodeImage(long nativeObject, byte[] imageData, int frameChannels, int frameStride, int duration, ImageCodecAPI.FuImageCodecErrorCode errorCode);

    /**
     * Package-private so subclasses in this package can read it directly; Destroy is the only
     * place that changes it after construction.
     */
    long mNativeObject;
}

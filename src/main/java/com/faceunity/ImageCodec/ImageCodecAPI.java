/*
 * Loads the FuImageCodec native library once, binds the JVM to it, and exposes static wrappers for
 * the logger level and SDK build strings. The static initializer runs LibraryLoader.Load when
 * ImageCodecAPI is initialized, so the library is present before any of its native wrappers run.
 * FuImageCodecErrorCode is a mutable holder whose ec field starts at success; the encoder classes
 * pass it into their native calls beside a boolean result.
 */
package com.faceunity.ImageCodec;

public class ImageCodecAPI
{
    public static class LibraryLoader
    {
        public static void Load()
        {
            // The flag is set only after both loading and binding return, so if either throws, a
            // later call tries again from the start.
            if (!sLibraryLoaded) {
                Load("FuImageCodec");
                // Binding must follow loadLibrary, because nBindJvm is itself a native method that
                // only resolves once the library is loaded.
                nBindJvm();
                sLibraryLoaded = true;
            }
        }
        /**
         * System.loadLibrary maps the bare name to the platform file name, for example
         * libFuImageCodec.so on Linux or Android.
         */
        private static void Load(String libraryName){
            System.loadLibrary(libraryName);
        }
        private static boolean sLibraryLoaded = false;
    }

    static {
        // Encoder classes call LibraryLoader.Load themselves; touching that nested class does not
        // run this initializer.
        LibraryLoader.Load();
    }

    /**
     * 错误码枚举，定义了所有可能出现的 FuImageCodec 错误事件。
     */
    public enum EFuImageCodecErrorCode {
        /**
         * 执行成功
         */
        FU_IMAGE_CODEC_ERROR_SUCCESS(0x0000),
        /**
         * 参数无效：传入非法的参数值
         */
        FU_IMAGE_CODEC_ERROR_INVALID_PARAM(0x0001),
        /**
         * 未设置图像尺寸：尝试在未设置图像尺寸前添加数据
         */
        FU_IMAGE_CODEC_ERROR_IMAGE_SIZE_NOT_SET(0x0002),
        /**
         * 无效的缓冲区大小：内部或外部缓冲区太小
         */
        FU_IMAGE_CODEC_ERROR_INVALID_BUFFER_SIZE(0x0003),
        /**
         * 图像尺寸无效：提供了错误尺寸的图像数据
         */
        FU_IMAGE_CODEC_ERROR_INVALID_IMAGE_SIZE(0x0004),
        /**
         * 无效的写入路径：图像写入路径不存在
         */
        FU_IMAGE_CODEC_ERROR_INVALID_WRITE_PATH(0x0005),
        /**
         * 无帧数据：未向编码器添加任何帧数据
         */
        FU_IMAGE_CODEC_ERROR_NO_FRAME_DATA(0x0006),
        /**
         * 状态锁定
         */
        FU_IMAGE_CODEC_ERROR_STATE_LOCKED(0x0007),
        /**
         * FPS 无效：提供了无效的 FPS 值
         */
        FU_IMAGE_CODEC_ERROR_INVALID_FPS(0x0008),
        /**
         * 空指针：不合法的空指针
         */
        FU_IMAGE_CODEC_ERROR_NULL_POINTER(0x0009),
        /**
         * 取消编码
         */
        FU_IMAGE_CODEC_ERROR_CANCEL(0x000A),
        /**
         * 不支持：不支持的功能
         */
        FU_IMAGE_CODEC_ERROR_NOT_SUPPORT(0x000B),
        /**
         * 编码失败
         */
        FU_IMAGE_CODEC_ERROR_ENCODE_FAILED(0x000C),
        ;
        /**
         * Codes run from 0 to 12 in declaration order, so type equals the ordinal, for example
         * CANCEL is 0x000A, which is 10.
         */
        private EFuImageCodecErrorCode(int type)
        {
            this.type = type;
        }
        public int type;
    }

    public static class FuImageCodecErrorCode {
        public EFuImageCodecErrorCode ec = EFuImageCodecErrorCode.FU_IMAGE_CODEC_ERROR_SUCCESS;
    }

    /**
     * 日志级别枚举
     */
    public enum EFuImageCodecLoggerLevel {
        /**
         * Levels run from most verbose (ordinal 0) up to OFF (ordinal 6).
         */
        FU_IMAGE_CODEC_LOG_LEVEL_VERBOSE,
        FU_IMAGE_CODEC_LOG_LEVEL_DEBUG,
        FU_IMAGE_CODEC_LOG_LEVEL_INFO,
        FU_IMAGE_CODEC_LOG_LEVEL_WARN,
        FU_IMAGE_CODEC_LOG_LEVEL_ERROR,
        FU_IMAGE_CODEC_LOG_LEVEL_FATAL,
        FU_IMAGE_CODEC_LOG_LEVEL_OFF,
    }

    /**
     * 设置日志级别。
     *
     * @param level 日志级别
     *
     * @return 操作成功返回 true，失败返回 false
     */
    public static boolean SetLoggerLevel(EFuImageCodecLoggerLevel level)
    { return nSetLoggerLevel(level); }

    /**
     * 获取 SDK 版本号。
     *
     * @return 版本号字符串
     */
    public static String SDKVersion()
    { return nSDKVersion(); }

    /**
     * 获取 SDK 版本 Tag。
     *
     * @return Tag 字符串
     */
    public static String SDKTag()
    { return nSDKTag(); }

    /**
     * 获取 SDK 版本对应的提交记录的 hash 值。
     *
     * @return hash 字符串
     */
    public static String SDKCommitHash()
    { return nSDKCommitHash(); }

    /**
     * 获取 SDK 版本对应的提交的时刻。
     *
     * @return 提交时间字符串
     */
    public static String SDKCommitTime()
    { return nSDKCommitTime(); }

    /**
     * The enum constant itself is handed to native code, not its ordinal.
     */
    private static native boolean nSetLoggerLevel(EFuImageCodecLoggerLevel level);

    private static native String nSDKVersion();

    private static native String nSDKTag();

    private static native String nSDKCommitHash();

    private static native String nSDKCommitTime();

    private static native void nBindJvm();
    private static native void nUnbindJvm();
}

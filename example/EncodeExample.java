/*
 * Loads the native codec library, prints its build strings, then writes the same animation with an
 * APNG, a GIF and a WebP encoder into the directory given as the first argument. Each encoder is
 * sized, pointed at its file, fed one frame per duration it derives from 12 fps, finished and
 * destroyed in that order. The shared error object reports which step failed.
 */
import com.faceunity.ImageCodec.ImageCodecAPI;
import com.faceunity.ImageCodec.ImageCodecAPI.FuImageCodecErrorCode;
import com.faceunity.ImageCodec.ImageEncoder;
import com.faceunity.ImageCodec.ImageEncoderAPNG;
import com.faceunity.ImageCodec.ImageEncoderGIF;
import com.faceunity.ImageCodec.ImageEncoderWebp;

/** Draws one second of a square moving over a partly transparent background and writes it with each encoder. */
public class EncodeExample
{
    public static void main(String[] args)
    {
        ImageCodecAPI.LibraryLoader.Load();
        System.out.println("FuImageCodec " + ImageCodecAPI.SDKVersion() + " " + ImageCodecAPI.SDKTag() + " "
            + ImageCodecAPI.SDKCommitHash() + " " + ImageCodecAPI.SDKCommitTime());
        ImageCodecAPI.SetLoggerLevel(ImageCodecAPI.EFuImageCodecLoggerLevel.FU_IMAGE_CODEC_LOG_LEVEL_INFO);
        FuImageCodecErrorCode ec = new FuImageCodecErrorCode();
        ImageEncoderGIF gif = ImageEncoderGIF.Create(ec);
        // Transparency is enabled before the GIF joins the list, so the clear lower half of each
        // frame is not forced opaque.
        gif.EnableTransparency(true, ec);
        // Index e picks both the encoder and its file name, so this order must match names.
        ImageEncoder[] encoders = { ImageEncoderAPNG.Create(ec), gif, ImageEncoderWebp.Create(ec) };
        String[] names = { "anim.png", "anim.gif", "anim.webp" };
        int w = 96, h = 64;
        for (int e = 0; e < encoders.length; e++) {
            ImageEncoder encoder = encoders[e];
            // args[0] must name an existing directory; with no argument this line throws
            // ArrayIndexOutOfBoundsException.
            String path = args[0] + "/" + names[e];
            boolean ok = encoder.SetImageWidth(w, ec) && encoder.SetImageHeight(h, ec) && encoder.SetImageWritePath(path, ec);
            // The setters short-circuit on the first failure and leave durations null, so the loop
            // below tests ok before touching durations.length.
            int[] durations = ok ? encoder.GetImageDurationsFromFps(12, ec) : null;
            for (int f = 0; ok && f < durations.length; f++)
                ok = encoder.EncodeImage(Draw(w, h, f), 4, w * 4, durations[f], ec);
            ok = ok && encoder.Finish(ec);
            System.out.println(ok ? "wrote " + path : path + " failed: " + ec.ec);
            // Destroy runs even after a failure, so every created encoder is destroyed.
            encoder.Destroy(ec);
        }
    }

    /** Frame f: an opaque square moving right over a background that is opaque above and clear below. */
    static byte[] Draw(int w, int h, int f)
    {
        byte[] rgba = new byte[w * h * 4];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // The square is centred at x = 12 + 6f, y = 32 and spans 19 pixels each way; frame
                // 11 centres it at x = 78, inside the 96-pixel width.
                boolean square = Math.abs(x - 12 - f * 6) < 10 && Math.abs(y - h / 2) < 10;
                int i = (y * w + x) * 4;
                rgba[i] = (byte) (square ? 230 : 40);
                rgba[i + 1] = (byte) (square ? 60 : x * 2);
                rgba[i + 2] = (byte) (square ? 40 : 200);
                rgba[i + 3] = (byte) (square || y < h / 2 ? 255 : 0);
            }
        return rgba;
    }
}

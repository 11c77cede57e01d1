/*
 * Checks the APNG, GIF and WebP encoders end to end: each test configures an encoder through the
 * shared error object mError, writes small frames to a temporary file, then reads them back
 * through ImageIO or by finding container chunks and decoding their integer fields. Frame, Sized
 * and Encode build frames and drive the required order of size and path setters, one EncodeImage
 * per frame, Finish and Destroy. Ok and Fails assert both the returned flag and the code left in
 * mError. ErrorPaths walks one encoder through its states to check which calls are rejected and
 * with what code.
 */
package com.faceunity.ImageCodec;

import static com.faceunity.ImageCodec.ImageCodecAPI.EFuImageCodecErrorCode.*;
import static org.junit.Assert.*;

import com.faceunity.ImageCodec.ImageCodecAPI.FuImageCodecErrorCode;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import javax.imageio.*;
import javax.imageio.metadata.IIOMetadataNode;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ImageEncoderTest
{
    /**
     * With W = 8, Frame's left half covers x 0 to 3 and its right half x 4 to 7.
     */
    private static final int W = 8, H = 6;
    /**
     * Milliseconds, as the checks read them back: APNG delays over a denominator of 1000, GIF
     * delays in hundredths (100 becomes 10).
     */
    private static final int[] DURATIONS = { 100, 200, 300 };
    /**
     * JUnit creates a new instance for each test method, so every test starts with its own error
     * object.
     */
    private final FuImageCodecErrorCode mError = new FuImageCodecErrorCode();
    @Rule public TemporaryFolder mFolder = new TemporaryFolder();

    /** Runs first, so creating an encoder has to load the library with no ImageCodecAPI call before it. */
    @BeforeClass
    public static void CreatingAnEncoderLoadsTheLibrary() {
        FuImageCodecErrorCode error = new FuImageCodecErrorCode();
        // If loading fails here, JUnit runs none of the tests in the class.
        assertTrue(ImageEncoderGIF.Create(error).Destroy(error));
    }

    /** Rows of stride bytes: (r, g, b, a) on the left half, opaque white on the right. */
    private static byte[] Frame(int channels, int stride, int r, int g, int b, int a) {
        // Bytes between W * channels and stride stay zero, and indexing {r, g, b, a} by k means a
        // 3-channel frame ignores a.
        byte[] data = new byte[stride * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                for (int k = 0; k < channels; k++)
                    data[y * stride + x * channels + k] = (byte) (x >= W / 2 ? 255 : new int[] { r, g, b, a }[k]);
        return data;
    }

    private void Ok(boolean ret) {
        // The code is checked before the flag, so a failure message shows which error the native
        // call reported.
        assertEquals(FU_IMAGE_CODEC_ERROR_SUCCESS, mError.ec);
        assertTrue(ret);
    }

    private void Fails(String code, boolean ret) {
        // Matching on the enum name lets callers pass only the suffix, such as "NO_FRAME_DATA".
        assertEquals("FU_IMAGE_CODEC_ERROR_" + code, mError.ec.name());
        assertFalse(ret);
    }

    /**
     * Returning the encoder with its own type lets subclass calls such as Reset follow.
     */
    private <T extends ImageEncoder> T Sized(T encoder, String path) {
        Ok(encoder.SetImageWidth(W, mError));
        Ok(encoder.SetImageHeight(H, mError));
        Ok(encoder.SetImageWritePath(path, mError));
        return encoder;
    }

    /** Writes one frame a duration, the left half (200, 40 + 80 * i, 20, alpha), with rows padded by 2 bytes. */
    private File Encode(ImageEncoder encoder, String name, int channels, int alpha) throws Exception {
        File file = mFolder.newFile(name);
        // Two padding bytes per row (3 channels give 26, 4 give 34), so the encoder must step rows
        // by stride, not by W * channels.
        int stride = W * channels + 2;
        Sized(encoder, file.getPath());
        for (int i = 0; i < DURATIONS.length; i++)
            Ok(encoder.EncodeImage(Frame(channels, stride, 200, 40 + 80 * i, 20, alpha), channels, stride, DURATIONS[i], mError));
        Ok(encoder.Finish(mError));
        // The encoder is destroyed here, so callers only use the returned file.
        Ok(encoder.Destroy(mError));
        return file;
    }

    /** Where each chunk of the given type starts. */
    private static List<Integer> Offsets(byte[] data, String type) throws Exception {
        List<Integer> offsets = new ArrayList<>();
        // Every byte offset is tried, so matches come in file order and the i-th entry belongs to
        // the i-th chunk.
        for (int i = 0; i + 4 <= data.length; i++)
            if (new String(data, i, 4, "ISO-8859-1").equals(type)) offsets.add(i);
        return offsets;
    }

    private static int Int(byte[] data, int at, int size, boolean bigEndian) {
        int v = 0;
        // Bytes 01 02 03 with size 3 give 0x010203 big-endian and 0x030201 little-endian; the mask
        // keeps negative bytes from sign-extending.
        for (int k = 0; k < size; k++) v |= (data[at + k] & 255) << 8 * (bigEndian ? size - 1 - k : k);
        return v;
    }

    @Test
    public void SdkStringsComeFromTheBuild() {
        assertFalse(ImageCodecAPI.SDKVersion().isEmpty());
        assertFalse(ImageCodecAPI.SDKTag().isEmpty());
        assertFalse(ImageCodecAPI.SDKCommitTime().isEmpty());
        assertTrue(ImageCodecAPI.SDKCommitHash().matches("[0-9a-f]{40}"));
        assertTrue(ImageCodecAPI.SetLoggerLevel(ImageCodecAPI.EFuImageCodecLoggerLevel.FU_IMAGE_CODEC_LOG_LEVEL_WARN));
        // A null level is refused with false rather than an exception.
        assertFalse(ImageCodecAPI.SetLoggerLevel(null));
    }

    @Test
    public void ApngFramesAreWrittenAndReadBack() throws Exception {
        File file = Encode(ImageEncoderAPNG.Create(mError), "a.png", 3, 0);
        byte[] data = Files.readAllBytes(file.toPath());
        assertEquals(0x89504e47, Int(data, 0, 4, true));
        // The first field after the acTL type is the frame count.
        assertEquals(DURATIONS.length, Int(data, Offsets(data, "acTL").get(0) + 4, 4, true));
        for (int i = 0; i < DURATIONS.length; i++)
            assertEquals(DURATIONS[i] << 16 | 1000, Int(data, Offsets(data, "fcTL").get(i) + 24, 4, true));
        BufferedImage image = ImageIO.read(file);
        // ImageIO reads the default image, expected to hold frame 0: a left half of (200, 40, 20),
        // opaque because 3-channel frames carry no alpha.
        assertEquals(0xffc82814, image.getRGB(1, H - 1));
        assertEquals(0xffffffff, image.getRGB(W - 1, H - 1));
    }

    @Test
    public void DurationsFromFpsAddUpToOneSecond() {
        ImageEncoder apng = ImageEncoderAPNG.Create(mError), gif = ImageEncoderGIF.Create(mError);
        int[] durations = apng.GetImageDurationsFromFps(30, mError);
        assertEquals(30, durations.length);
        assertEquals(1000, Arrays.stream(durations).sum());
        // 1000 / 30 is about 33.3, so APNG mixes 33 and 34 ms to total exactly 1000.
        assertTrue(Arrays.stream(durations).allMatch(d -> d == 33 || d == 34));
        durations = gif.GetImageDurationsFromFps(30, mError);
        assertEquals(1000, Arrays.stream(durations).sum());
        // GIF delays are whole hundredths, so 30 fps yields 30 and 40 ms; 20 frames of 30 plus 10
        // of 40 make 1000.
        assertTrue(Arrays.stream(durations).allMatch(d -> d == 30 || d == 40));
        // Zero and NaN both return null and set INVALID_FPS.
        for (float fps : new float[] { 0, Float.NaN }) {
            assertNull(apng.GetImageDurationsFromFps(fps, mError));
            assertEquals(FU_IMAGE_CODEC_ERROR_INVALID_FPS, mError.ec);
        }
        apng.Destroy(mError);
        gif.Destroy(mError);
    }

    @Test
    public void ResetStartsASecondSequence() throws Exception {
        File first = mFolder.newFile("1.png"), second = mFolder.newFile("2.png");
        ImageEncoderAPNG encoder = Sized(ImageEncoderAPNG.Create(mError), first.getPath());
        Ok(encoder.EncodeImage(Frame(4, W * 4, 255, 0, 0, 255), 4, W * 4, 50, mError));
        Ok(encoder.Finish(mError));
        // Only the path is set again after Reset, so the width and height must carry over into the
        // second sequence.
        Ok(encoder.Reset(mError));
        Ok(encoder.SetImageWritePath(second.getPath(), mError));
        Ok(encoder.EncodeImage(Frame(4, W * 4, 0, 0, 255, 255), 4, W * 4, 50, mError));
        Ok(encoder.Finish(mError));
        encoder.Destroy(mError);
        assertEquals(0xff0000ff, ImageIO.read(second).getRGB(0, 0));
        // Checking the first file after the second was written shows that Reset and the later
        // Finish left it unchanged.
        assertEquals(0xffff0000, ImageIO.read(first).getRGB(0, 0));
    }

    @Test
    public void GifFramesAreWrittenAndReadBack() throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(Encode(ImageEncoderGIF.Create(mError), "a.gif", 4, 255)));
        // Passing true makes the reader scan the whole stream to count frames.
        assertEquals(DURATIONS.length, reader.getNumImages(true));
        for (int i = 0; i < DURATIONS.length; i++) {
            IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode control = (IIOMetadataNode) tree.getElementsByTagName("GraphicControlExtension").item(0);
            // GIF delayTime is in hundredths of a second, so 100, 200 and 300 ms read back as 10,
            // 20 and 30.
            assertEquals(String.valueOf(DURATIONS[i] / 10), control.getAttribute("delayTime"));
        }
        BufferedImage image = reader.read(1);
        assertEquals(W, image.getWidth());
        int rgb = image.getRGB(0, 0);
        // Frame 1 is (200, 120, 20); the GIF palette can shift colours, so the summed channel
        // error only has to stay under 24.
        assertTrue(Math.abs((rgb >> 16 & 255) - 200) + Math.abs((rgb >> 8 & 255) - 120) + Math.abs((rgb & 255) - 20) < 24);
    }

    @Test
    public void GifTransparencyFollowsTheThreshold() throws Exception {
        for (boolean on : new boolean[] { true, false }) {
            ImageEncoderGIF encoder = ImageEncoderGIF.Create(mError);
            Ok(encoder.EnableTransparency(on, mError));
            Ok(encoder.SetTransparentThreshold(100, mError));
            // Left-half alpha 99 is below the threshold of 100, so it turns transparent only when
            // transparency is on; the right half, at 255, stays opaque either way.
            BufferedImage image = ImageIO.read(Encode(encoder, on + ".gif", 4, 99));
            assertEquals(on ? 0 : 255, image.getRGB(0, 0) >>> 24);
            assertEquals(255, image.getRGB(W - 1, 0) >>> 24);
        }
    }

    @Test
    public void WebpHoldsOneAnimationFrameAFrame() throws Exception {
        byte[] data = Files.readAllBytes(Encode(ImageEncoderWebp.Create(mError), "a.webp", 4, 255).toPath());
        List<Integer> frames = Offsets(data, "ANMF");
        assertEquals("RIFF", new String(data, 0, 4, "ISO-8859-1"));
        assertEquals("WEBP", new String(data, 8, 4, "ISO-8859-1"));
        // A single ANIM header chunk, then one ANMF chunk per frame.
        assertEquals(1, Offsets(data, "ANIM").size());
        assertEquals(DURATIONS.length, frames.size());
        // After the 8-byte ANMF type and size come 3-byte X, Y, width and height fields, so the
        // duration is the 3-byte little-endian value at offset 20.
        for (int i = 0; i < DURATIONS.length; i++) assertEquals(DURATIONS[i], Int(data, frames.get(i) + 20, 3, false));
    }

    @Test
    public void ErrorPaths() throws Exception {
        String path = mFolder.getRoot() + "/e.png";
        ImageEncoderAPNG encoder = ImageEncoderAPNG.Create(mError);
        byte[] frame = Frame(4, W * 4, 1, 2, 3, 4);
        // Frames are refused before any size is set.
        Fails("IMAGE_SIZE_NOT_SET", encoder.EncodeImage(frame, 4, W * 4, 10, mError));
        // The parent directory does not exist, so the path is refused.
        Fails("INVALID_WRITE_PATH", encoder.SetImageWritePath(path + "/missing/e.png", mError));
        Sized(encoder, path);
        // A refused call leaves the encoder usable, so it can go on to the cases below.
        Fails("NO_FRAME_DATA", encoder.Finish(mError));
        // The buffer is one byte short of H * stride.
        Fails("INVALID_BUFFER_SIZE", encoder.EncodeImage(Arrays.copyOf(frame, frame.length - 1), 4, W * 4, 10, mError));
        // A stride of 31 is smaller than a 4-channel row of 32 bytes.
        Fails("INVALID_IMAGE_SIZE", encoder.EncodeImage(frame, 4, W * 4 - 1, 10, mError));
        Fails("NOT_SUPPORT", encoder.EncodeImage(frame, 2, W * 4, 10, mError));
        Ok(encoder.EncodeImage(frame, 4, W * 4, 10, mError));
        // Once a frame is accepted, size settings are locked.
        Fails("STATE_LOCKED", encoder.SetImageWidth(W * 2, mError));
        Ok(encoder.Finish(mError));
        // A second Finish on the same sequence is refused.
        Fails("STATE_LOCKED", encoder.Finish(mError));
        Ok(encoder.Destroy(mError));
        // After Destroy, calls, including Destroy itself, return false with NULL_POINTER.
        Fails("NULL_POINTER", encoder.SetImageWidth(W, mError));
        Fails("NULL_POINTER", encoder.Destroy(mError));
        ImageEncoderGIF gif = ImageEncoderGIF.Create(mError);
        Fails("INVALID_PARAM", gif.SetTransparentThreshold(256, mError));
        // A zero width for the colour-table size is rejected.
        Fails("INVALID_PARAM", gif.SetImageSizeToComputeColorTable(0, H, mError));
        gif.Destroy(mError);
        ImageEncoderWebp webp = ImageEncoderWebp.Create(mError);
        Fails("INVALID_PARAM", webp.SetMethod(7, mError));
        webp.Destroy(mError);
    }
}

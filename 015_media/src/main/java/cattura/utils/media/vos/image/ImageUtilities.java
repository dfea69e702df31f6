package cattura.utils.media.vos.image;

import cattura.utils.data_structures.Either;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.validators.Validate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.io.File;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.GrayFilter;

import jodd.io.FileNameUtil;

import org.im4java.core.ConvertCmd;
import org.im4java.core.IMOperation;
import org.im4java.core.Info;

public class ImageUtilities {

    public static final String NAME = ImageUtilities.class.getSimpleName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Draw text to center of image.
     *
     * @param image     image to draw text on.
     * @param font      font of text
     * @param textColor color of text
     * @param text      the actual text
     */
    public static void drawTextToCenterOfImage(BufferedImage image, Font font, Color textColor, String text) {
        // drawTextToCenter disposes this context, so it must not be reused afterwards.
        Graphics2D g2 = (Graphics2D) image.getGraphics();
        drawTextToCenter(g2, image.getWidth(), image.getHeight(), font, textColor, text);
    }

    /**
     * Draw text to center of a graphics context of the given size, then disposes the context.
     *
     * @param g2        graphics context to draw on
     * @param width     width of the drawing area
     * @param height    height of the drawing area
     * @param font      font of text
     * @param textColor color of text
     * @param text      the actual text
     */
    public static void drawTextToCenter(Graphics2D g2, int width, int height, Font font, Color textColor, String text) {
        //set the HINT for rendering to antialias the text
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        //set font and color for text
        g2.setFont(font);
        g2.setColor(textColor);

        //get the font metrics so we can get the width of the text
        FontMetrics fontMetrics = g2.getFontMetrics();
        // The text is centred horizontally: width 200 and text 60 gives x=70. height/2 is the
        // baseline, so glyphs sit above the vertical middle.
        int textWidth = fontMetrics.stringWidth(text);

        //now draw the text to the center of the graphics context
        g2.drawString(text, (width - textWidth) / 2, height / 2);

        // Disposes the caller's context; g2 is unusable after this call.
        g2.dispose();
    }

    public static BufferedImage make(int width, int height, int type, Color bgColor) {
        BufferedImage img = new BufferedImage(width, height, type);
        Graphics2D g2d = img.createGraphics();
        g2d.setPaint(bgColor);
        g2d.fillRect(0, 0, img.getWidth(), img.getHeight());
        g2d.dispose();
        return img;
    }

    /**
     * Converts the image in place to a flattened 24-bit RGB image without alpha.
     *
     * @param imageNameWithPath
     * @param backgroundHexColor  #000000
     * @return
     */
    public static Either<File> convertToStandardCatturaImageType(String imageNameWithPath, String backgroundHexColor) {
        // Source and destination are the same path, so the original file is overwritten.
        return convertToStandardCatturaImageType(imageNameWithPath, imageNameWithPath, backgroundHexColor);
    }

    /**
     * Converts the image to a flattened 24-bit RGB image without alpha.
     *
     * @param imageNameWithPath
     * @param destinationImagePath
     * @param backgroundHexColor  #000000
     * @return
     */
    public static Either<File> convertToStandardCatturaImageType(String imageNameWithPath, String destinationImagePath, String backgroundHexColor) {
        return ExceptionUtils.asEither(() -> {
            // The colour is uppercased before the prefix checks, which is why "0X" is tested.
            // "#1a2b3c" and "0x1a2b3c" both become "0x1A2B3C". Any other form is passed through
            // unchanged, and a null colour throws here.
            String hexBasedBackgroundColor = backgroundHexColor.toUpperCase();
            if (hexBasedBackgroundColor.startsWith("#")) {
                hexBasedBackgroundColor="0x"+hexBasedBackgroundColor.substring(1);
            } else if(hexBasedBackgroundColor.startsWith("0X")) {
                hexBasedBackgroundColor="0x"+hexBasedBackgroundColor.substring(2);
            }
            // Order matters for convert. The input comes first, background is set before flatten
            // so flatten composites onto that colour, and the destination must be the last
            // argument.
            IMOperation op = new IMOperation();
            op.addImage(imageNameWithPath);
            op.quality(100d);
            op.set("background", hexBasedBackgroundColor);
            op.flatten();
            op.alpha("off");
            op.type("TrueColor");
            op.colorspace("RGB");
            op.define("png:color-type=2"); // 24-bits no alpha
            op.addImage(destinationImagePath);
            ConvertCmd cmd = new ConvertCmd();
            // Runs the external ImageMagick convert program, which must be installed.
            cmd.run(op);
            return new File(destinationImagePath);
        });
    }

    public static Either<Dimension> getImageSize(File image) {
        return ExceptionUtils.asEither(() -> {
            // Reads size through ImageMagick identify rather than decoding the image in Java.
            Info imageInfo = new Info(image.getAbsolutePath(), true);
            return new Dimension(imageInfo.getImageWidth(), imageInfo.getImageHeight());
        });
    }

    public static Either<File> saveImage(BufferedImage bufferedImage, String directory, String filename, String imageExtension) {
        return saveImage(bufferedImage, new VO.SaveImage(directory, filename, imageExtension));
    }

    public static Either<File> saveImage(BufferedImage bufferedImage, File file) {
        return saveImage(bufferedImage, new VO.SaveImage(file));
    }

    public static Either<File> saveImage(BufferedImage bufferedImage, VO.SaveImage saveImageVO) {
        return ExceptionUtils.asEither(() -> {
            // willSaveImage is false whenever the directory, filename or extension failed
            // validation.
            if (bufferedImage == null || saveImageVO == null || !saveImageVO.willSaveImage()) {
                throw new IllegalArgumentException("Won't save because image BufferedImage is null or save image path is invalid.");
            }
            try {
                // A preferred size of -1 keeps the source size; any value above -1, zero included,
                // is used as given.
                int width = saveImageVO.getPreferredWidth() > -1 ? saveImageVO.getPreferredWidth() : bufferedImage.getWidth();
                int height = saveImageVO.getPreferredHeight() > -1 ? saveImageVO.getPreferredHeight() : bufferedImage.getHeight();

                // The image is always redrawn through scaleBufferedImage, even at its own size, so
                // the written pixels are TYPE_INT_RGB without alpha. ImageIO.write returns false
                // when no writer exists for the extension.
                if (!ImageIO.write(scaleBufferedImage(bufferedImage, width, height), saveImageVO.getExtension(), saveImageVO.asFile())) {
                    throw new RuntimeException("Failed to write image to: "+saveImageVO.asFile());
                }
            }
            catch (Exception e) {
                // This also catches the exception thrown just above, so every write failure
                // surfaces with this message and the original as cause.
                throw new RuntimeException("Error writing intermediary images to: "+saveImageVO.getDirectory(), e);
            }
            return saveImageVO.asFile();
        });
    }


    /**
     * @param imageFile
     * @return
     */
    public static Either<BufferedImage> loadImage(File imageFile) {
        // A null file throws here, before any Either is built.
        return loadImage(imageFile.getPath());
    }

    /**
     * Loads image as BufferedImage.
     *
     * @param imageFilePath - path to image
     * @return BufferedImage
     */
    public static Either<BufferedImage> loadImage(final String imageFilePath) {
        return ExceptionUtils.asEither(() -> {
            if (!Validate.isValid(imageFilePath)) {
                throw new IllegalArgumentException("Invalid image path");
            }
            try {
                // ImageIO.read returns null when no reader handles the format, hence the explicit
                // check.
                BufferedImage bufferedImage = ImageIO.read(new File(imageFilePath));
                if (bufferedImage == null) {
                    throw new NullPointerException("Unable to read image file :" + imageFilePath + " because the BufferedImage is null.");
                }
                return bufferedImage;
            }
            catch (Exception e) {
                // Wraps both read errors and the null result above with the path in the message.
                throw new Exception("Is unable to read image file :" + imageFilePath + ".", e);
            }
        });
    }

    /**
     * @param width     rectangle width
     * @param height    rectangle height
     * @param newWidth  boundary width
     * @param newHeight boundary height
     * @return
     */
    public static Rectangle evenScaledRectangleWithinBoundary(int width, int height, int newWidth, int newHeight) {
        Rectangle rect = new Rectangle(width, height);
        return evenScaledRectangleWithinBoundary(rect, newWidth, newHeight);
    }

    /**
     * @param x         rectangle x
     * @param y         rectangle y
     * @param newWidth  rectangle width
     * @param newHeight rectangle height
     * @param width     boundary width
     * @param height    boundary height
     * @return
     */
    public static Rectangle evenScaledRectangleWithinBoundary(int x, int y, int newWidth, int newHeight, int width, int height) {
        Rectangle rect = new Rectangle(x, y, newWidth, newHeight);
        return evenScaledRectangleWithinBoundary(rect, width, height);
    }

    /**
     * @param rect
     * @param width
     * @param height
     * @return
     * @see scaleRectangleWithinBoundary
     */
    public static Rectangle evenScaledRectangleWithinBoundary(Rectangle rect, int width, int height) {
        // perform a even scale
        Rectangle evenRect = ImageUtilities.scaleRectangleWithinBoundary(rect, width, height);

        // if still not an even dimension size, reduce to even
        int nextWidth = evenRect.width;
        // Odd sizes are rounded down, so the result stays inside the fitted area: 301x171 becomes
        // 300x170.
        if (nextWidth % 2 != 0) {
            nextWidth--;
        }
        int nextHeight = evenRect.height;
        if (nextHeight % 2 != 0) {
            nextHeight--;
        }
        evenRect.setSize(nextWidth, nextHeight);

        // also try to get point even
        int x = evenRect.x < 0 ? 0 : evenRect.x;
        int y = evenRect.y < 0 ? 0 : evenRect.y;

        // An odd x is moved left by one, e.g. 5 becomes 4. Since width only shrank, the right edge
        // does not move past its fitted position.
        if (x % 2 != 0) {
            if (x - 1 >= 0) {
                x--; // try to reduce x so not out of bounds
            } else {
                if (x + 1 > x + nextWidth) { // should never happen
                    throw new RuntimeException("Cannot size rectangle x into boundary!");
                } else {
                    x++; // else increase it to larger rectangle
                }
            }
        }

        if (y % 2 != 0) {
            if (y - 1 >= 0) {
                y--; // try to reduce y so not out of bounds
            } else {
                if (y + 1 > y + nextHeight) { // should never happen
                    throw new RuntimeException("Cannot size rectangle y into boundary!");
                } else {
                    y++; // else increase it to larger rectangle
                }
            }
        }

        // lastly set point
        evenRect.setLocation(x, y);
        return evenRect;
    }

    /**
     * Scales rectangle to boundary.
     *
     * @param width     rectangle width
     * @param height    rectangle height
     * @param newWidth  boundary width
     * @param newHeight boundary height
     * @return
     */
    public static Rectangle scaleRectangleWithinBoundary(int width, int height, int newWidth, int newHeight) {
        Rectangle rect = new Rectangle(width, height);
        return scaleRectangleWithinBoundary(rect, newWidth, newHeight);
    }

    /**
     * Scales rectangle to boundary.
     *
     * @param rect
     * @param boundary
     * @return
     */
    public static Rectangle scaleRectangleWithinBoundary(Rectangle rect, Dimension boundary) {
        return scaleRectangleWithinBoundary(rect, (int) boundary.getWidth(), (int) boundary.getHeight());
    }

    /**
     * Scales rectangle to boundary. Modifies and returns the given rectangle.
     *
     * @param rect
     * @param width     boundary width
     * @param newHeight boundary height
     * @return
     */
    public static Rectangle scaleRectangleWithinBoundary(Rectangle rect, int width, int newHeight) {
        // make sure x,y inside
        if (rect.x < 0) {
            rect.x = 0;
        }
        if (rect.y < 0) {
            rect.y = 0;
        }

        // test to see if rectangle exceeds boundary
        int deltaWidth = width - (rect.x + rect.width);
        int deltaHeight = newHeight - (rect.y + rect.height);

        // A rectangle that already fits is returned unchanged, so this never enlarges anything.
        if (deltaWidth >= 0 && deltaHeight >= 0) {
            return rect;
        }

        // if width/height > boundary must scale down
        if (rect.width > width || rect.height > newHeight) {
            // save ratio
            double rectRatio = (double) rect.width / rect.height;

            // if width needs the stronger scale-down
            if ((double) width / rect.width < (double) newHeight / rect.height) {
                // When the width needs the stronger scale-down, width is pinned to the boundary and
                // height follows the ratio, centred vertically. A 400x200 rectangle in 300x300
                // gives ratio 2, so it becomes 300x150 at y=(300-150)/2=75.
                rect.width = width;
                int tempHeight = (int) Math.floor(width / rectRatio);
                // now set rectangle smaller, place in center
                rect.height = tempHeight; // keep ratio
                rect.x = 0;
                int boundaryMidPointHeight = (newHeight - rect.height) / 2;
                rect.y = boundaryMidPointHeight; // center
            } else {
                // Otherwise, ties included, height is pinned and width follows the ratio, centred
                // horizontally. A 200x400 rectangle in 300x300 becomes 150x300 at x=75.
                int tempWidth = (int) Math.floor(newHeight * rectRatio);
                // now set rectangle smaller, place in center
                rect.width = tempWidth;
                rect.height = newHeight; // keep ratio
                int boundaryMidPointWidth = (width - rect.width) / 2;
                rect.y = 0;
                rect.x = boundaryMidPointWidth; // center
            }

            return rect;
        } else {
            // The size already fits and only the offset overflows, so the rectangle is shifted
            // back by the overflow. With x=250 and width 100 in 300, deltaWidth is -50 and x
            // becomes 200. Because width fits, the shifted x stays non-negative.
            if (deltaWidth < 0) {
                rect.x += deltaWidth;
            }  // delta is negative, so add the correction
            if (deltaHeight < 0) {
                rect.y += deltaHeight;
            }
            return rect;
        }
    }

    /**
     * @param inputResolution
     * @param boundary
     * @return
     */
    public static Dimension scaleDimensionWithinBoundary(Dimension inputResolution, Dimension boundary) {
        // The rectangle starts at the origin, so only the size logic applies, and an input that
        // fits comes back unchanged.
        return scaleRectangleWithinBoundary(new Rectangle(inputResolution), boundary).getSize();
    }

    /**
     * Rounds odd width and height up to the next even value.
     *
     * @param dimension
     * @return
     */
    public static Dimension ensureEvenDimension(Dimension dimension) {
        // Unlike evenScaledRectangleWithinBoundary, this rounds up: 301x171 becomes 302x172, which
        // can exceed a boundary the input fitted.
        int outputWidth = (int) dimension.getWidth();
        int outputHeight = (int) dimension.getHeight();

        if (outputWidth % 2 != 0) {
            outputWidth++;
        }
        if (outputHeight % 2 != 0) {
            outputHeight++;
        }
        return new Dimension(outputWidth, outputHeight);
    }

    /**
     * Converts Image to grayscale. Updates src do not return new image.
     *
     * @param awtImage
     * @return
     */
    public static BufferedImage convertBufferedImageToGrayscale(BufferedImage awtImage) {
        // Null in gives null out.
        if (awtImage == null) {
            return null;
        }
        // create new process
        awtImage.setAccelerationPriority(1f);
        // Per GrayFilter, true brightens the result and 10 is the percentage of gray.
        ImageFilter filter = new GrayFilter(true, 10);
        ImageProducer producer = new FilteredImageSource(awtImage.getSource(), filter);
        Image resultImage = Toolkit.getDefaultToolkit().createImage(producer);
        // draw the gray scale onto this image
        Graphics2D g = awtImage.createGraphics();
        // Drawing over the source replaces its pixels, and the same object is returned.
        g.drawImage(resultImage, null, null);
        g.dispose();
        awtImage.setAccelerationPriority(0f);
        return awtImage;
    }

    /**
     * Scales bufferedImage and returns it.
     *
     * @param sourceBufferedImage
     * @param factor
     * @return
     */
    public static BufferedImage scaleBufferedImage(BufferedImage sourceBufferedImage, double factor) {
        // A height of -1 lets getScaledInstance keep the aspect ratio. Width is truncated, so
        // factor 0.5 on 801 pixels gives 400.
        Image bufferedImageToArray = sourceBufferedImage.getScaledInstance((int) (sourceBufferedImage.getWidth() * factor), -1, Image.SCALE_DEFAULT);
        return make(bufferedImageToArray);
    }

    /**
     * Scales bufferedImage and returns it.
     *
     * @param sourceBufferedImage
     * @param newWidth
     * @param newHeight
     * @return
     */
    public static BufferedImage scaleBufferedImage(BufferedImage sourceBufferedImage, int newWidth, int newHeight) {
        Image scaledImage = sourceBufferedImage.getScaledInstance(newWidth, newHeight, Image.SCALE_DEFAULT);
        return make(scaledImage);
    }

    /**
     * Returns new BufferedImageObj.
     *
     * @param imageToConvert
     * @return
     */
    public static BufferedImage make(Image imageToConvert) {
        if (imageToConvert == null) {
            return null;
        }
        // AWT reports -1 while an image's size is not yet known, and BufferedImage rejects
        // non-positive sizes.
        int w = imageToConvert.getWidth(null);
        int h = imageToConvert.getHeight(null);
        // TYPE_INT_RGB has no alpha channel and starts all-black, so transparent source pixels end
        // up black.
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2d.drawImage(imageToConvert, 0, 0, w, h, null);
        g2d.dispose();
        return bi;
    }

    /**
     * @param sourceImage - Buffered Image to be converted
     * @param targetType  - Format for new Image
     * @return BufferedImage after conversion
     */
    public static Either<BufferedImage> convertToType(final BufferedImage sourceImage, final int targetType) {

        // Matching types return the same instance, not a copy.
        if (sourceImage.getType() == targetType) {
            return Either.make(sourceImage);
        }
        // Create new ImageBufferObj in selected type
        BufferedImage outImage = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(), targetType);

        // Draw image from input file and return it
        Graphics2D outGraphics = outImage.createGraphics();
        boolean drawn = outGraphics.drawImage(sourceImage, 0, 0, null);
        outGraphics.dispose();
        if (!drawn) {
            // The partly drawn output is flushed and an error is returned instead of the image.
            outImage.flush();
            return Either.make(new Exception("Failed to draw image"));
        }
        return Either.make(outImage);
    }


    /**
     * Searches small fractions that exactly match the image's width/height ratio and returns the
     * fraction as a Dimension; falls back to the image's own size.
     *
     * @param image
     * @return
     */
    public static Dimension getAspectRatio(BufferedImage image) {
        int decimalGranularity = 20;
        return getAspectRatio(image, decimalGranularity);
    }

    /**
     * Searches small fractions that exactly match the image's width/height ratio and returns the
     * fraction as a Dimension; falls back to the image's own size. decimalGranularity limits the
     * numerators that are tried.
     *
     * @param image
     * @param decimalGranularity
     * @return
     */
    public static Dimension getAspectRatio(BufferedImage image, int decimalGranularity) {
        // Matching uses exact double equality. For 1920x1080 the first hit is n=16, d=9, because
        // both quotients round to the same double. A ratio with no small fraction, e.g. 1000x999,
        // returns the image's own size. Denominators are always capped at 19 whatever
        // decimalGranularity is.
        double targetDecimal = (double) image.getWidth() / (double) image.getHeight();
        Dimension ratio = new Dimension();
        ratio.height = image.getHeight();
        ratio.width = image.getWidth();

        for (int n = 1; n < decimalGranularity; n++) {
            for (int d = 1; d < 20; d++) {
                double currentDecimal = (double) n / (double) d;
                if (currentDecimal == targetDecimal) {
                    ratio.height = d;
                    ratio.width = n;
                    return ratio;
                }
            }
        }
        return ratio;
    }

    // value object
    public final static class VO {

        /**
         * Only holds nested types; not instantiated.
         */
        private VO() {

        }

        /**
         * Describes where an image is written and at what size; -1 for a preferred size means keep
         * the source size.
         */
        public final static class SaveImage {

            private String _directory;
            private String _filename;
            private String _extension;
            private String _wellFormedPath;
            private boolean _willSaveImage;
            private int _preferredWidth = -1;
            private int _preferredHeight = -1;

            /**
             * With no path set, willSaveImage stays false until updateSaveFramePath succeeds.
             */
            public SaveImage() {
            }

            public SaveImage(File file) {
                this(file.getAbsoluteFile().getParent(), FileNameUtil.getBaseName(file.getName()), FileNameUtil.getExtension(file.getName()));
            }

            /**
             * Only sets a size, so nothing is saved until a path is added.
             */
            public SaveImage(int preferredThumbnailWidth, int preferredThumbnailHeight) {
                _preferredWidth = preferredThumbnailWidth;
                _preferredHeight = preferredThumbnailHeight;
            }

            public SaveImage(String directory, String filename, String extension) {
                updateSaveFramePath(directory, filename, extension);
            }

            public SaveImage(File file, int preferredThumbnailWidth, int preferredThumbnailHeight) {
                this(file.getAbsoluteFile().getParent(), FileNameUtil.getBaseName(file.getName()), FileNameUtil.getExtension(file.getName()), preferredThumbnailWidth, preferredThumbnailHeight);
            }

            public SaveImage(String directory, String filename, String extension, int preferredThumbnailWidth, int preferredThumbnailHeight) {
                updateSaveFramePath(directory, filename, extension);
                updatePreferredSize(preferredThumbnailWidth, preferredThumbnailHeight);
            }

            public final void updateSaveFramePath(String directory, String filename, String extension) {
                if (!Validate.isValid(directory, filename, extension)) {
                    // An invalid path clears only the flag and leaves any earlier path fields in
                    // place.
                    _willSaveImage = false;
                } else {
                    _willSaveImage = true;
                    _directory = directory;
                    _filename = filename;
                    _extension = extension;
                    // "/tmp", "frame", "png" gives "/tmp/frame.png" on Unix.
                    _wellFormedPath = _directory + File.separator + _filename + "." + extension;
                }

            }

            public final void updatePreferredSize(int preferredThumbnailWidth, int preferredThumbnailHeight) {
                _preferredWidth = preferredThumbnailWidth;
                _preferredHeight = preferredThumbnailHeight;
            }

            public final Either<File> saveSynchronously(BufferedImage bufferedImage) {
                if (!_willSaveImage) {
                    // With no valid path, nothing is written.
                    return Either.make(null);
                }
                return ImageUtilities.saveImage(bufferedImage, this);
            }

            public final File asFile() {
                // _wellFormedPath is null until a valid path is set, and new File(null) throws, so
                // check willSaveImage first.
                return new File(_wellFormedPath);
            }

            public final boolean willSaveImage() {
                return _willSaveImage;
            }

            public final String getDirectory() {
                return _directory;
            }

            public final String getFilename() {
                return _filename;
            }

            public final String getExtension() {
                return _extension;
            }

            public final String getWellFormedPath() {
                return _wellFormedPath;
            }

            public int getPreferredWidth() {
                return _preferredWidth;
            }

            public int getPreferredHeight() {
                return _preferredHeight;
            }

            public final boolean makeDirectory() {
                // mkdirs also returns false when the directory already exists.
                return new File(_directory).mkdirs();
            }
        }
    }
}

package biz.rallerio.newsfeed.eclipse;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Gives the images of the plug-in's resources, such as "/icons/news.gif".
 */
public class ImageBank {

    private static final ImageBank INSTANCE = new ImageBank();

    private ImageBank() {
        // use getInstance()
    }

    public static ImageBank getInstance() {
        return INSTANCE;
    }

    public ImageDescriptor getImageDescriptor(String path_) {
        // The path is looked up as a class resource: relative to this class's package, unless it
        // starts with a slash.
        return ImageDescriptor.createFromFile(ImageBank.class, path_);
    }

    /**
     * @return a new image, which the caller disposes
     */
    public Image createImage(String path_) {
        // Each call makes a new image, and an image that is never disposed keeps its system
        // resource.
        return getImageDescriptor(path_).createImage();
    }
}

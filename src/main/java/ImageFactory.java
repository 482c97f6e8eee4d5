import javax.microedition.lcdui.Image;

public final class ImageFactory {

    // An image resource; images are decoded at once, whatever the flags and buffer size.
    public static Image createImage(final int id, final int flags, final int bufferSize) {
        return Platform.getImage(id);
    }

    // The frames of an animation resource: the one image of that id.
    public static Image[] createImage(final int id, final boolean cached) {
        return loadFrames(new int[] { id });
    }

    public static Image[] loadFrames(final int[] ids) {
        final Image[] frames = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            frames[i] = ids[i] == -1 ? null : Platform.getImage(ids[i]);
        }
        return frames;
    }

    // Images asked for and not yet decoded: decoding is synchronous, so none.
    public static int getPendingCount() {
        return 0;
    }
}

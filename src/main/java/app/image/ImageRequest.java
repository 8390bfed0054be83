package app.image;

/**
 * A request for an image; an ImageResult keeps the request it answers.
 */
public class ImageRequest {
}

/*
 * Unchecked exception for an image property value that could not be read, encoded or loaded.
 */
package com.apptimize;

// An image of a property value could not be read, encoded or loaded.
public class ImageLoadException extends RuntimeException {
    public ImageLoadException(String message) {
        super(message);
    }
}

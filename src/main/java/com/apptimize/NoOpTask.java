/*
 * A task whose run does nothing; it only holds the image cache.
 */
package com.apptimize;

class NoOpTask extends BaseTask {
    final ImageCache outer;

    NoOpTask(ImageCache imageCache) {
        this.outer = imageCache;
    }

    @Override
    public void run() {
    }
}

/*
 * Abstract metadata document that subclasses fill in with a version number, upload target URLs and
 * the config items to prefetch.
 */
package com.apptimize;

import java.util.List;

/** A metadata document: its version, where results go, and the items it needs loaded. */
public abstract class BaseConfig {
    public abstract int getVersion();

    /** The results-server URLs to upload to. */
    public abstract List<String> getUploadTargets();

    /** The config items (e.g. images) to prefetch. */
    public abstract List<ConfigNode> getItems();
}

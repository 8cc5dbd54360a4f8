package com.apptimize;

/**
 * A Visitor Pattern class that handles all element types. All of the visit(...)
 * methods simply return true and nothing more. Subclasses can extend this to
 * change the individual behaviors.
 *
 */
public class DefaultVisitor implements Visitor {
    /**
     * Callback function for ServerConfig
     *
     * @param parser
     *            The ServerConfig
     * @return true to continue visiting other elements, false to stop visiting
     *         any further elements
     */
    @Override
    public boolean visit(ServerConfig parser) {
        return true;
    }

    /**
     * Callback function for Variants
     *
     * @param variant
     *            The Variant being called
     * @return true to continue visiting other elements, false to stop visiting
     *         any further elements
     */
    @Override
    public boolean visit(Variant variant) {
        return true;
    }

    /**
     * Callback function for Groups
     *
     * @param group
     *            The Group being called
     * @return true to continue visiting other elements, false to stop visiting
     *         any further elements
     */
    @Override
    public boolean visit(Group group) {
        return true;
    }

    /**
     * Callback function for Events
     *
     * @param event
     *            The Event being called
     * @return true to continue visiting other elements, false to stop visiting
     *         any further elements
     */
    @Override
    public boolean visit(Event event) {
        return true;
    }

    /**
     * Callback function for TestVariants
     *
     * @param testVariant
     *            The TestVariant being called
     * @return true to continue visiting other elements, false to stop visiting
     *         any further elements
     */
    @Override
    public boolean visit(TestVariant testVariant) {
        return true;
    }

    /**
     * Callback function for Elements
     *
     * @param element
     *            The Element being called
     * @return true to continue visiting other elements, false to stop visiting
     *         any further elements
     */
    @Override
    public boolean visit(Element element) {
        return true;
    }

    /**
     * Callback function for Style
     *
     * @param style
     *            The Style being called
     * @return true to continue visiting other elements, false to stop visiting
     *         any further elements
     */
    @Override
    public boolean visit(Style style) {
        return true;
    }

    @Override
    public boolean visit(Marker marker) {
        return true;
    }
}

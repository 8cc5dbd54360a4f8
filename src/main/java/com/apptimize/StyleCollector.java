/*
 * Visitor that accumulates into the caller's styles list. Each Element appends its items through
 * collectItems, each Style appends its value, and traversal always continues.
 */
package com.apptimize;

import java.util.List;

class StyleCollector extends DefaultVisitor {
    final ServerConfig configParser;
    final List styles;

    StyleCollector(ServerConfig configParser, List styles) {
        super();
        this.configParser = configParser;
        this.styles = styles;
    }

    @Override
    public boolean visit(Element element) {
        element.collectItems(styles);
        return true;
    }

    @Override
    public boolean visit(Style style) {
        styles.add(style.getValue());
        return true;
    }
}

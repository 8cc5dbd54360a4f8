package com.apptimize;

import java.util.List;

class StyleCollector extends DefaultVisitor {
    final ConfigParser configParser;
    final List styles;

    StyleCollector(ConfigParser configParser, List styles) {
        super();
        this.configParser = configParser;
        this.styles = styles;
    }

    @Override
    public boolean visit(Element element) {
        element.accept(styles);
        return true;
    }

    @Override
    public boolean visit(Style style) {
        styles.add(style.getValue());
        return true;
    }
}

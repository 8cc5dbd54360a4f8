package com.apptimize;

import java.util.List;

class VariantCollector extends DefaultVisitor {
    final ServerConfig configParser;
    final List variants;

    VariantCollector(ServerConfig configParser, List variants) {
        super();
        this.configParser = configParser;
        this.variants = variants;
    }

    @Override
    public boolean visit(Variant2 variant2) {
        final Variant2 v = (Variant2)variant2;

        variants.add(v);
        return true;
    }
}

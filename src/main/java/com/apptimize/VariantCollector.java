/*
 * Visitor that appends each visited TestVariant to the caller's variants list in visiting order
 * and always continues; all other visits keep the inherited behavior of returning true.
 */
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
    public boolean visit(TestVariant variant) {
        variants.add(variant);
        return true;
    }
}

/*
 * Visitor that attributes each Element to the Variant on top of the source stack. It fills the
 * caller's maps with variable bindings and their variant ids, and appends ItemOperation items to
 * experiments. Variants themselves only produce permission-dependent verbose logs. The source and
 * permissions fields are read without null checks, so both must be set before traversal.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class ExperimentVisitor extends DefaultVisitor {
    private static final String[] messages;

    static {
        String[] encoded = { "", "", "", "", "", "", "" };
        messages = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            messages[index] = decode(encoded[index]);
        }
    }

    private final Map<String, VariableValue> variablesByKey;
    private final Map<String, Long> appliedIds;
    private final List<ConfigNode> experiments;
    private final AppConfig appConfig;
    StateNodeStack source;

    public ExperimentVisitor(Map<String, VariableValue> variablesByKey, Map<String, Long> appliedIds, List<ConfigNode> experiments, AppConfig appConfig) {
        this.variablesByKey = variablesByKey;
        this.appliedIds = appliedIds;
        this.experiments = experiments;
        this.appConfig = appConfig;
    }

    // Decodes an entry of the XOR-encoded string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 23;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public boolean visit(Variant variant) {
        // The two checks are independent, so a variant that lacks view and edit rights and is not
        // hidden logs two lines.
        if (!permissions.canView() && !permissions.canEdit()) {
            Logger.logTaggedVerbose(StateManager.TAG, messages[1] + variant.getName());
        }

        if (!permissions.isHidden()) {
            Logger.logTaggedVerbose(StateManager.TAG, messages[0] + variant.getName());
        }

        return true;
    }

    Permissions permissions;

    @Override
    public boolean visit(Element element) {
        // Elements visited while no variant is on the stack are ignored.
        if (source.peek() != null) {
            recordVariant(source.peek(), element);
        }

        return true;
    }

    /**
     * Hidden means nothing is recorded or logged, and lacking both view and edit means only a
     * verbose log. Otherwise the last variant to bind a key wins: variants 3 then 5 binding key k
     * leave appliedIds mapping k to 5.
     */
    private void recordVariant(Variant variant, Element element) {
        int flow = VisitCounter.count;
        if (permissions.isHidden()) {
            return;
        }

        if (!permissions.canView() && !permissions.canEdit()) {
            Logger.logTaggedVerbose(StateManager.TAG, messages[4] + variant.getName());
        } else {
            if ((element instanceof VariableValue)) {
                VariableValue binding = (VariableValue)element;
                String key = binding.getKey();
                if (variablesByKey.containsKey(key)) {
                    // A ConstantBinding replacing an existing key logs messages[5], and other
                    // replacements log messages[3], with the key JSON-quoted.
                    if ((binding instanceof ConstantBinding)) {
                        Logger.logTaggedDebug(StateManager.TAG, messages[5] + JSONObject.quote(key) + messages[2]);
                    }
                    if (!(binding instanceof ConstantBinding) || flow != 0) {
                        Logger.logTaggedDebug(StateManager.TAG, messages[3] + JSONObject.quote(key) + messages[6]);
                    }
                }
                variablesByKey.put(key, binding);
                appliedIds.put(key, Long.valueOf(variant.getId()));

                // With the counter at zero, a VariableValue stops here and is not also tested as
                // an ItemOperation.
                if (flow == 0) {
                    return;
                }
            }

            // Only the operation's item is kept; items are appended in visiting order without
            // duplicate checks.
            if ((element instanceof ItemOperation)) {
                ItemOperation operation = (ItemOperation)element;
                experiments.add(operation.getItem());
            }
        }
    }
}

/*
 * Parses JSON rule objects into a tree of targeting conditions, evaluates them against an
 * EvaluationContext, and writes them back to JSON. fromJson picks a selector from whichever
 * selector field is present, maps the operator to a ValueType through the static operatorTypes
 * table, and shapes the stored value to fit that type, recursing for logical operators. evaluate
 * dispatches on that ValueType: comparison types resolve the selector's value and compare it as a
 * string, version, number or boolean; logical types combine child results; provider types query
 * the context's ValueSource. A null Boolean result means undecided, and filterMatching counts only
 * TRUE as a match. getKeys walks the same tree to gather URLs built from context-selector
 * variables.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition {
    /**
     * Null when the JSON names no selector field; comparison types then evaluate to null, and
     * toJsonWithContext records no resolved value.
     */
    private Selector selector;
    private Operator operator;
    /**
     * Derived from the operator by valueTypeFor at parse time; it fixes both the runtime shape of
     * value and which evaluate branch runs.
     */
    private ValueType valueType;
    /**
     * Shape depends on valueType: LOGICAL holds an unmodifiable List of child Conditions (null
     * where a child failed to parse), LIST an unmodifiable List of String, Number or null, SET an
     * unmodifiable Set of strings, MAP an unmodifiable Map, VALUE and PROVIDER a String, Number or
     * null, and INVALID whatever raw JSON value was present.
     */
    private Object value;

    /**
     * The AppConfig handed to fromJson; it is also handed to ProviderSelector and to each
     * recursively parsed child.
     */
    private AppConfig provider;

    static final String TAG = Condition.class.getSimpleName();

    /**
     * Reached only through fromJson, which has already chosen the selector and coerced value to
     * the shape valueType requires.
     */
    private Condition(ValueType valueType, Selector selector, Operator operator, Object value, AppConfig provider) {
        this.valueType = valueType;
        this.selector = selector;
        this.operator = operator;
        this.value = value;
        this.provider = provider;
    }

    /**
     * Builds a Condition from one JSON object, recursing for logical children; throws
     * JSONException when more than one selector field is set.
     */
    public static Condition fromJson(JSONObject condition, AppConfig provider) throws JSONException {
        Selector selector = null;

        // Each selector field that is present replaces the selector built before it, so context
        // wins over provider, provider over name, and so on; the count check further down rejects
        // objects that set more than one.
        String key = condition.optString(strings[83], null);
        if (key != null) {
            selector = new KeySelector(key);
        }

        String path = condition.optString(strings[86], null);
        if (path != null) {
            selector = new PathSelector(path);
        }

        String name = condition.optString(strings[74], null);
        if (name != null) {
            selector = new NameSelector(name);
        }

        String providerKey = condition.optString(strings[87], null);
        if (providerKey != null) {
            selector = new ProviderSelector(providerKey, provider);
        }

        String contextKey = condition.optString(strings[76], null);
        if (contextKey != null) {
            selector = new ContextSelector(contextKey);
        }

        Operator operator = parseOperator(condition.optString(strings[79]));
        // An operator absent from operatorTypes yields INVALID here, which sends parsing to the
        // final else branch and makes evaluate return null.
        ValueType valueType = valueTypeFor(operator);

        Object value = null;

        if (valueType == ValueType.LOGICAL) {
            // A missing child array leaves value null, and evaluateLogical then returns null.
            JSONArray jsonConditions = condition.optJSONArray(strings[77]);
            if (jsonConditions != null) {
                List<Condition> conditions = new ArrayList<>();
                for (int i = 0; i != jsonConditions.length(); ++i) {
                    try {
                        // Any failure in a child is caught and recorded as a null entry, so one
                        // bad child does not stop the parent from parsing and positions are kept;
                        // evaluateLogical treats such entries as undecided, and toJson writes them
                        // back as JSON null.
                        conditions.add(fromJson(jsonConditions.getJSONObject(i), provider));
                    } catch (Exception e) {
                        conditions.add(null);
                    }
                }
                value = Collections.unmodifiableList(conditions);
            }
        } else if (valueType == ValueType.LIST) {
            JSONArray array = condition.optJSONArray(strings[82]);
            if (array != null) {
                List<Object> values = new ArrayList<>();
                for (int i = 0; i != array.length(); ++i) {
                    if (array.isNull(i)) {
                        values.add(null);
                    } else {
                        Object object = array.get(i);
                        // Only strings and numbers survive; booleans, objects and nested arrays
                        // become null entries, which make an IN_LIST lookup undecided unless some
                        // other entry matches.
                        if ((object instanceof String) || (object instanceof Number)) {
                            values.add(array.get(i));
                        } else {
                            values.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableList(values);
            }
        } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
            JSONArray array = condition.optJSONArray(strings[84]);
            if (array != null) {
                Set<String> strings = new HashSet<>();
                for (int i = 0; i != array.length(); ++i) {
                    if (array.isNull(i)) {
                        strings.add(null);
                    } else {
                        Object object = array.get(i);
                        // Numbers are turned into their string form (3 becomes "3", 3.5 becomes
                        // "3.5") because evaluateInSet intersects with a set of strings.
                        if (object instanceof String) {
                            strings.add((String) array.get(i));
                        } else if (object instanceof Integer || object instanceof Number) {
                            strings.add(array.get(i).toString());
                        } else {
                            strings.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableSet(strings);
            }
        } else if (valueType == ValueType.MAP && operator == Operator.CONTAINS_MATCH) {
            JSONObject object = condition.optJSONObject(strings[75]);
            // A missing object leaves value null, which evaluateContainsMatch reports as
            // undecided.
            value = object == null ? null
                    : Collections.unmodifiableMap(
                    Identity.castValues(JsonUtils.toMap(object), String.class));
        } else if (valueType == ValueType.VALUE || valueType == ValueType.PROVIDER) {
            if (condition.isNull(strings[85])) {
                value = null;
            } else {
                value = condition.get(strings[73]);
                // Values other than String or Number, such as booleans or nested objects, are
                // stored as null, which compareValues treats as undecided.
                if (!(value instanceof String || value instanceof Number)) {
                    value = null;
                }
            }
        } else {
            // For INVALID types the raw value is kept untouched so that toJson can write it back;
            // evaluate never reads it.
            Logger.logInfo(TAG, strings[81]);
            value = condition.opt(strings[80]);
        }

        // This check runs after the value, including any children, has been parsed, so a rejected
        // object has already parsed its whole subtree.
        if (Identity.countNonNull(key, path, name, providerKey, contextKey) > 1) {
            throw new JSONException(strings[78]);
        }

        return new Condition(valueType, selector, operator, value, provider);
    }

    /**
     * Rebuilds a JSON object from the selector, operator name and value, choosing the value field
     * by valueType; a null value writes no value field. SET values come from a HashSet, so array
     * order may differ from the parsed input.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject object = new JSONObject();
        if (selector != null) {
            selector.writeTo(object);
        }
        object.put(strings[18], operatorName(operator));
        if (value != null) {
            if (valueType == ValueType.LOGICAL) {
                final JSONArray conditions = new JSONArray();
                for (final Condition condition : (List<Condition>)value) {
                    if (condition == null) {
                        // JSON null keeps a child slot for a child that failed to parse, so the
                        // list length and positions match what fromJson produced.
                        conditions.put(JSONObject.NULL);
                    }
                    else {
                        conditions.put(condition.toJson());
                    }
                }
                object.put(strings[16], conditions);
            }
            else if (valueType == ValueType.LIST) {
                final JSONArray array = new JSONArray();
                for (final Object item : (List<?>)value) {
                    array.put(item);
                }
                object.put(strings[21], array);
            }
            else if (valueType == ValueType.SET) {
                final JSONArray array = new JSONArray();
                for (final Object item : (Set<?>)value) {
                    array.put(item);
                }
                object.put(strings[17], array);
            }
            else if (valueType == ValueType.MAP && operator == Operator.CONTAINS_MATCH) {
                object.put(strings[19], new JSONObject((Map)value));
            }
            else {
                // Covers VALUE, PROVIDER and INVALID values, which are written as stored.
                object.put(strings[20], value);
            }
        }
        return object;
    }

    /**
     * Each element must be non-null, since toJson is called on it directly.
     */
    public static JSONArray toJsonArray(final List<Condition> conditions) throws JSONException {
        final JSONArray array = new JSONArray();
        for (final Condition condition : conditions) {
            array.put(condition.toJson());
        }
        return array;
    }

    /**
     * Produces JSON only for VALUE and LIST conditions, adding the value the selector resolves to
     * in this context; resolving can trigger the selector's missing-value report as a side effect.
     * Other types return null, which collectJsonArray skips.
     */
    public JSONObject toJsonWithContext(final EvaluationContext experimentState) throws JSONException {
        if (valueType != ValueType.VALUE && valueType != ValueType.LIST) {
            return null;
        }
        final JSONObject json = this.toJson();
        json.put(strings[31], selector == null ? null : resolveValue(experimentState));
        return json;
    }

    /**
     * Collects conditions whose evaluate result is exactly TRUE; FALSE and undecided (null)
     * results are both left out. Condition defines no equals or hashCode, so the set compares by
     * identity and only repeated references to the same instance collapse.
     */
    public static Set<Condition> filterMatching(final List<Condition> list, final EvaluationContext experimentState) {
        final HashSet<Condition> set = new HashSet<Condition>();
        for (final Condition condition : list) {
            if (Boolean.TRUE.equals(condition.evaluate(experimentState))) {
                set.add(condition);
            }
        }
        return set;
    }

    /**
     * Returns the complement of filterMatching, so undecided conditions land here too: with A
     * true, B false and C null, the result is {B, C}.
     */
    public static Set<Condition> excludeMatching(final List<Condition> list, final EvaluationContext experimentState) {
        final HashSet<Condition> set = new HashSet<Condition>(list);
        set.removeAll(filterMatching(list, experimentState));
        return set;
    }

    /**
     * Skips conditions whose toJsonWithContext returns null, so only VALUE and LIST conditions
     * appear in the array.
     */
    public static JSONArray collectJsonArray(final Collection<Condition> collection, final EvaluationContext experimentState) throws JSONException {
        final JSONArray array = new JSONArray();
        for (final Condition condition : collection) {
            final JSONObject jsonWithContext = condition.toJsonWithContext(experimentState);
            if (jsonWithContext == null) {
                continue;
            }
            array.put(jsonWithContext);
        }
        return array;
    }

    //
    // Evaluation
    //

    public Boolean evaluate(EvaluationContext experiment) {
        // INVALID means parsing found no ValueType for the operator, so there is nothing
        // meaningful to compare.
        if (valueType == ValueType.INVALID) {
            Logger.logInfo(TAG, strings[40]);
            return null;
        }

        // Compare the selected value against this condition's value
        if (valueType == ValueType.VALUE ||
                valueType == ValueType.LIST ||
                valueType == ValueType.MAP ||
                valueType == ValueType.SET) {
            if (selector == null) {
                // Comparison types need a selector to obtain the value being tested; without one
                // the result is undecided.
                Logger.logTaggedWarning(TAG, strings[39]);
                return null;
            }

            // Read before resolving so that the same flag steers string comparisons in both the
            // VALUE and LIST paths.
            boolean compareAsVersions = selector.isVersion(experiment);

            // A null resolved value makes the condition undecided; resolveValue has already asked
            // the selector to report the missing value.
            Object value = resolveValue(experiment);
            if (value == null) {
                return null;
            } else if (valueType == ValueType.VALUE) {
                return evaluateValue(value, compareAsVersions);
            } else if (valueType == ValueType.LIST) {
                return evaluateInList(value, compareAsVersions);
            } else if (valueType == ValueType.SET) {
                return evaluateInSet(value);
            } else {
                return evaluateContainsMatch(value);
            }
        }

        // Combine sub-conditions
        if (valueType == ValueType.LOGICAL) {
            return evaluateLogical(experiment);
        }

        // Match against provider keys
        if (valueType == ValueType.PROVIDER) {
            return evaluateAgainstProvider(experiment.getValueSource());
        }

        // Reached only for a ValueType that none of the branches above handle.
        Logger.logError(TAG, strings[38] + valueType);
        return null;
    }

    /**
     * The null check mirrors evaluate's, so a direct call with a missing value still yields
     * undecided rather than a comparison.
     */
    private Boolean evaluateValue(Object value, boolean compareAsVersions) {
        if (valueType != ValueType.VALUE) {
            throw new IllegalStateException();
        }
        if (value == null) {
            Logger.logInfo(TAG, strings[8]);
            return null;
        }
        return compareValues(value, operator, this.value, compareAsVersions);
    }

    /**
     * Coerces numbers given as strings, then dispatches on the runtime type of the selected value.
     * For example, value 5 with condition "5.0" becomes 5 against 5.0, and EQUALS returns true; a
     * value of some other type returns null.
     */
    static private Boolean compareValues(Object value, Operator operator, Object condition, boolean compareAsVersions) {
        // Check if there's no value, we have trouble comparing it
        if (value == null) {
            return null;
        }

        // Numbers given as strings are converted before comparing
        if (value instanceof Number && condition instanceof String) {
            // A condition string that does not parse as a double stays a String and is rejected by
            // the Number branch below with a warning.
            try {
                condition = Double.valueOf((String) condition);
            } catch (NumberFormatException _e) { }
        }
        else if (value instanceof String && condition instanceof Number) {
            // A value string that does not parse stays a String, and the String branch below then
            // rejects the Number condition.
            try {
                value = Double.valueOf((String) value);
            } catch (NumberFormatException _e) { }
        }

        if (value instanceof String) {
            if (condition == null) {
                Logger.logWarning(TAG, strings[52]);
                return null;
            } else if (!(condition instanceof String)) {
                Logger.logWarning(TAG, strings[51]
                    + condition
                    + strings[57]
                    + condition.getClass()
                    + strings[59]);
                return null;
            }
            return compareStrings((String)value, operator, (String)condition, compareAsVersions);
        }
        else if (value instanceof Number) {
            if (condition == null) {
                Logger.logWarning(TAG, strings[54]);
                return null;
            } else if (!(condition instanceof Number)) {
                Logger.logWarning(TAG, strings[56]
                    + condition
                    + strings[58]
                    + condition.getClass()
                    + strings[50]);
                return null;
            }
            return compareDoubles(((Number)value).doubleValue(), operator, ((Number)condition).doubleValue());
        }
        else if (value instanceof Boolean && condition == null && operator == Operator.IS_TRUE) {
            // IS_TRUE carries no condition value, so the boolean selected value is itself the
            // answer.
            return (Boolean)value;
        }
        else if (value instanceof Boolean && condition instanceof String) {
            // Exactly two fixed strings are accepted as boolean conditions, one standing for true
            // and one for false; any other string is undecided.
            if (condition.equals(strings[49])) {
                condition = true;
            } else if (condition.equals(strings[53])) {
                condition = false;
            } else {
                // Unknown value
                Logger.logWarning(TAG, strings[55] + condition);
                return null;
            }
            return compareBooleans((Boolean)value, operator, (Boolean)condition);
        }
        else {
            // Unsupported value (we handled supported values and knowingly
            // invalid values above)
            return null;
        }
    }

    /**
     * Only EQUALS has a boolean meaning here; every other operator yields null.
     */
    static private Boolean compareBooleans(boolean value, Operator operator, boolean condition) {
        Logger.logTaggedVerbose(TAG,
                strings[5] + operatorName(operator) +
                        strings[4] + value + strings[7] + condition);

        if (operator == Operator.EQUALS) {
            return value == condition;
        } else {
            Logger.logWarning(TAG, strings[6] + operator);
            return null;
        }
    }

    /**
     * Compares with a small tolerance so that floating-point rounding does not break equality: 0.1
     * + 0.2 against 0.3 differs by about 5.5e-17, so EQUALS is true and GREATER_THAN is false.
     */
    static private Boolean compareDoubles(double value, Operator operator, double condition) {
        Logger.logTaggedVerbose(TAG, strings[34]
                + operatorName(operator) +
                strings[36] + value +
                strings[35] + condition);

        // GREATER_THAN needs diff above the tolerance, and GREATER_THAN_OR_EQUAL accepts diff down
        // to minus the tolerance, so 1.000000001 against 1 counts as equal, not greater.
        final double EPSILON = 0.00000001;
        final double diff = value - condition;
        if (operator == Operator.EQUALS) {
            return Math.abs(diff) < EPSILON;
        } else if (operator == Operator.NOT_EQUALS) {
            return Math.abs(diff) > EPSILON;
        } else if (operator == Operator.GREATER_THAN) {
            return diff > EPSILON;
        } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return diff > -EPSILON;
        } else if (operator == Operator.LESS_THAN) {
            return diff < -EPSILON;
        } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return diff < EPSILON;
        }
        return null;
    }

    /**
     * Regex operators ignore the version flag. Otherwise strings are compared either
     * case-insensitively, for equality only, or as dotted versions, which also supports ordering.
     */
    static private Boolean compareStrings(String value, Operator operator, String condition, boolean compareAsVersions) {
        Logger.logTaggedVerbose(TAG, strings[66]
                + operatorName(operator)
                + strings[68]
                + value
                + strings[67]
                + condition);

        // Regex operators always compare strings
        if (operator == Operator.MATCHES_REGEX) {
            // NOT_MATCHES_REGEX negates the match but keeps null for an invalid pattern, so a bad
            // pattern stays undecided instead of turning into a match.
            return matchesRegex(value, condition);
        } else if (operator == Operator.NOT_MATCHES_REGEX) {
            Boolean result = matchesRegex(value, condition);
            return result == null ? null : !result;
        }

        // Without version semantics only EQUALS and NOT_EQUALS are defined; ordering operators
        // fall through to the final return null. "ABC" EQUALS "abc" is true.
        if (!compareAsVersions) {
            if (operator == Operator.EQUALS) {
                return value.toLowerCase().equals(condition.toLowerCase());
            } else if (operator == Operator.NOT_EQUALS) {
                return !value.toLowerCase().equals(condition.toLowerCase());
            }
        } else {
            // compareVersions parses each part with Integer.parseInt, so a part too large for an
            // int throws here and the comparison becomes undecided.
            try {
                if (operator == Operator.EQUALS) {
                    return compareVersions(value, condition) == 0;
                } else if (operator == Operator.NOT_EQUALS) {
                    return compareVersions(value, condition) != 0;
                } else if (operator == Operator.GREATER_THAN) {
                    return compareVersions(value, condition) > 0;
                } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
                    return compareVersions(value, condition) >= 0;
                } else if (operator == Operator.LESS_THAN) {
                    return compareVersions(value, condition) < 0;
                } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
                    return compareVersions(value, condition) <= 0;
                }
            } catch (NumberFormatException e) {
                Logger.logErrorThrowable(TAG, strings[65], e);
                return null;
            }
        }
        return null;
    }

    /**
     * Compiles the pattern on every call, case-insensitively, and uses matches(), so the whole
     * value must match, not just a substring.
     */
    static private Boolean matchesRegex(String value, String pattern) {
        try {
            return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(value).matches();
        } catch (PatternSyntaxException e) {
            Logger.logTaggedError(TAG, strings[1] + pattern);
            return null;
        }
    }

    /**
     * Recurses through logical children, skipping null entries, and adds each leaf's non-empty
     * resolved name. An EvaluationException from any leaf propagates and aborts the whole
     * collection.
     */
    private void collectKeysInto(Set<String> keySet, EvaluationContext experiment)
            throws EvaluationException, UnsupportedEncodingException, MalformedURLException {
        if (value != null && valueType == ValueType.LOGICAL) {
            for (Condition c : (List<Condition>) value) {
                if (c != null) c.collectKeysInto(keySet, experiment);
            }
        } else {
            String key = resolveVariableName(experiment);
            if (key != null && !"".equals(key)) {
                keySet.add(key);
            }
        }
    }

    /**
     * Only context selectors produce a name: the selector's key is looked up in the custom
     * context, and the String found there is expanded into a request URL. Other selectors return
     * null and add nothing; a missing context entry throws EvaluationException.
     */
    private String resolveVariableName(EvaluationContext experiment)
            throws EvaluationException, UnsupportedEncodingException, MalformedURLException {
        if (selector instanceof ContextSelector) {
            ContextSelector ctx = (ContextSelector) selector;
            String customContextKey = ctx.getContextKey();
            String variable = null;
            if (customContextKey != null) {
                variable = (String) experiment.getCustomContext().get(customContextKey);
            }
            if (variable == null) {
                throw new EvaluationException(strings[22]);
            }
            return buildRequestUrl(variable, experiment.getPlaceholderValues(), experiment.getVersion());
        }
        return null;
    }

    /**
     * Returns null when any placeholder has no replacement; otherwise the filled string must parse
     * as a URL, or MalformedURLException is thrown, before the timestamp query entry is appended.
     * resolveVariableName passes the context's getVersion() as the timestamp.
     */
    public static String buildRequestUrl(String urlStringWithPlaceholders, Map<String, Object> replacements, int timestamp)
            throws UnsupportedEncodingException, MalformedURLException {
        String urlString = fillPlaceholders(urlStringWithPlaceholders, replacements);
        if (urlString == null) {
            return null;
        }
        URL url = new URL(urlString);
        url = appendQuery(url, strings[0], Integer.toString(timestamp));
        return url.toString();
    }

    /**
     * Replaces placeholders one at a time with URL-encoded replacement values, and returns null as
     * soon as one placeholder has no entry in replacements.
     */
    static String fillPlaceholders(String source, Map<String, Object> replacements) throws UnsupportedEncodingException {
        String src = source;

        // Capture group 1 of this pattern is the placeholder name looked up in replacements.
        Pattern p = Pattern.compile(strings[2]);
        Matcher m = p.matcher(src);
        // A pattern without a capture group cannot name a replacement, so the source is returned
        // unchanged.
        if (m.groupCount() < 1) {
            return src;
        }

        while (m.find()) {
            Object value = replacements.get(m.group(1));
            if (value == null) {
                return null;
            }
            // URL encoding turns spaces into "+" (so "a b" becomes "a+b") and leaves no "$" or
            // "\", so the result is also safe as a replaceFirst replacement string.
            String realValue = URLEncoder.encode(value.toString(), strings[3]);
            src = m.replaceFirst(realValue);
            // The next find starts just past the inserted value, so text just substituted is not
            // searched again by find.
            int end = m.start(0) + realValue.length();
            m = p.matcher(src);
            m.region(end, src.length());
        }

        return src;
    }

    /**
     * URL-encodes key and value, appends them to the URL's text, and reparses the result, so a
     * malformed result throws MalformedURLException.
     */
    static URL appendQuery(URL url, String key, String value) throws UnsupportedEncodingException, MalformedURLException {
        String query = url.getQuery();
        String fragment = (query != null && query.length() != 0) ? "" : "";
        String newQueryEntries = fragment +
                URLEncoder.encode(key.toString(), strings[46]) +
                "" + URLEncoder.encode(value.toString(), strings[45]);
        return new URL(url.toString() + newQueryEntries);
    }

    /**
     * Returns a fresh set on each call; exceptions from collectKeysInto reach the caller and no
     * partial set is returned.
     */
    public Set<String> getKeys(EvaluationContext experiment)
            throws EvaluationException, UnsupportedEncodingException, MalformedURLException {
        HashSet<String> keySet = new HashSet<String>();
        collectKeysInto(keySet, experiment);
        return keySet;
    }

    /**
     * Compiled once when the class is initialised; decode does not read the strings table, so it
     * can run before that table is filled.
     */
    static private final Pattern versionPattern = Pattern.compile(decode(""));

    /**
     * Walks both strings part by part with the same pattern, parsing each found part as an int; a
     * string that runs out of parts counts as 0 from then on. The first unequal part decides. If
     * the parts are 1,2 and 1,10, the second pair gives 2 < 10, so -1; parts 1,0 and 1 give 0.
     */
    static int compareVersions(String first, String second) {
        Matcher firstParts = versionPattern.matcher(first);
        Matcher secondParts = versionPattern.matcher(second);
        boolean firstHasMore = true, secondHasMore = true;
        while (firstHasMore || secondHasMore) {
            int firstPart = 0, secondPart = 0;
            if (firstHasMore = firstParts.find()) firstPart = Integer.parseInt(firstParts.group());
            if (secondHasMore = secondParts.find()) secondPart = Integer.parseInt(secondParts.group());
            if (firstPart < secondPart) return -1;
            if (firstPart > secondPart) return 1;
        }

        return 0;
    }

    /**
     * Checks whether the selected value equals any list entry, then applies IN_LIST or
     * NOT_IN_LIST; any other operator yields null.
     */
    private Boolean evaluateInList(Object value, boolean compareAsVersions) {
        if (valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        List<Object> choiceList = (List<Object>) this.value;
        if (value == null) {
            Logger.logInfo(TAG, strings[26]);
            return null;
        }
        Logger.logTaggedVerbose(TAG, strings[24]
                + operatorName(operator) +
                strings[25] + value +
                strings[28] + choiceList);

        // Starts at FALSE; a null or incomparable entry downgrades it to null, but a later match
        // still sets TRUE and stops the loop. For value 3 and list [null, "3"], the null entry
        // gives null, then "3" is parsed to 3.0 and matches, so IN_LIST returns true.
        Boolean result = Boolean.FALSE;
        for (final Object c : choiceList) {
            if (c == null) {
                result = null;
                Logger.logTaggedVerbose(TAG,
                        strings[29]
                        + value
                        + strings[27]);
                continue;
            }
            // equals is tried first as a quick path; Integer 3 does not equal Double 3.0, so
            // numeric and string cases fall through to compareValues with EQUALS.
            if (value.equals(c)) {
                result = Boolean.TRUE;
                Logger.logTaggedVerbose(TAG,
                        strings[23]
                        + value +
                        strings[30] + c);
                break;
            } else {
                Boolean match = compareValues(value, Operator.EQUALS, c, compareAsVersions);
                if (match == null) {
                    result = null;
                } else if (match) {
                    result = Boolean.TRUE;
                    break;
                }
            }
        }

        // Null propagates unchanged, so NOT_IN_LIST is undecided whenever IN_LIST would be.
        if (result == null) {
            return null;
        } else if (operator == Operator.NOT_IN_LIST) {
            return !result;
        } else if (operator == Operator.IN_LIST) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * True when the selected set shares at least one string with the condition's set: {"a","b"}
     * against {"b","c"} is true, and {"a"} against {"c"} is false.
     */
    private Boolean evaluateInSet(Object value) {
        if (valueType != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        Set<String> choiceList = (Set<String>) this.value;
        if (value == null) {
            Logger.logInfo(TAG, strings[42]);
            return null;
        }
        Logger.logTaggedVerbose(TAG, strings[44]
                + operatorName(operator) +
                strings[43] + value +
                strings[41] + choiceList);

        // The selector must resolve to a Set of strings here; any other resolved type fails the
        // cast.
        Set<String> givenSet = (Set<String>) value;
        Set<String> intersection = new HashSet<>(choiceList);
        intersection.retainAll(givenSet);
        return !intersection.isEmpty();
    }

    /**
     * Treats the resolved value as a list of maps and returns true when any of them satisfies the
     * condition's map.
     */
    private Boolean evaluateContainsMatch(Object value) {
        if (valueType != ValueType.MAP) {
            throw new IllegalStateException();
        }
        if (operator != Operator.CONTAINS_MATCH) {
            Logger.logTaggedWarning(TAG, strings[10] + operator);
            return null;
        }
        if (this.value == null) {
            return null;
        }
        Map<String, ?> keyValuePairs = (Map<String, ?>) this.value;

        List<Map<String, ?>> values = (List<Map<String, ?>>) value;
        if (value == null) {
            Logger.logInfo(TAG, strings[9]);
            return null;
        }
        Logger.logTaggedVerbose(TAG, strings[11]
                + operatorName(operator) +
                strings[12] + value +
                strings[13] + keyValuePairs);

        // One ExperimentRule is built from the condition's map; each candidate is wrapped the same
        // way, and a compare result of zero or more counts as a match.
        ExperimentRule match = new ExperimentRule(keyValuePairs);
        for (Map<String, ?> innerValue : values) {
            ExperimentRule candidate = new ExperimentRule(innerValue);
            if (match.compare(candidate, new DefaultComparator()) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Combines child results in three-valued logic, where a null child or a null child result
     * means undecided.
     */
    private Boolean evaluateLogical(EvaluationContext experiment) {
        if (valueType != ValueType.LOGICAL) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        List<Condition> condition = (List<Condition>) value;
        if (condition.size() < 1) {
            Logger.logTaggedDebug(TAG, strings[70]);
            return null;
        }

        // AND: any FALSE child decides at once, even after undecided ones; otherwise any undecided
        // child leaves null. [null, false] gives false; [true, null] gives null.
        if (operator == Operator.AND) {
            Boolean result = Boolean.TRUE;
            for (Condition part : condition) {
                if (part == null) {
                    result = null;
                    continue;
                }
                Boolean partResult = part.evaluate(experiment);
                if (partResult == null) {
                    result = null;
                } else if (!partResult) {
                    result = Boolean.FALSE;
                    break;
                }
            }
            return result;
        } else if (operator == Operator.OR) {
            // OR mirrors AND: any TRUE child decides at once, and otherwise any undecided child
            // leaves null. [null, true] gives true; [false, null] gives null.
            Boolean result = Boolean.FALSE;
            for (Condition part : condition) {
                if (part == null) {
                    result = null;
                    continue;
                }
                Boolean partResult = part.evaluate(experiment);
                if (partResult == null) {
                    result = null;
                } else if (partResult) {
                    result = Boolean.TRUE;
                    break;
                }
            }
            return result;
        } else if (operator == Operator.NOT) {
            // NOT takes exactly one child and preserves undecided; other child counts are
            // undecided.
            if (condition.size() != 1) {
                Logger.logError(TAG, strings[69]);
                return null;
            }
            Condition part = condition.get(0);
            if (part == null) {
                return null;
            }
            Boolean result = part.evaluate(experiment);
            if (result == null) {
                return null;
            } else {
                return !result;
            }
        } else if (operator == Operator.IS_UNDEFINED || operator == Operator.IS_DEFINED) {
            // IS_DEFINED and IS_UNDEFINED test only whether the single child is decidable, not its
            // truth: a child evaluating to false still counts as defined.
            if (condition.size() != 1) {
                Logger.logError(TAG, strings[71]
                        + operatorName(operator) +
                        strings[72]);
                return null;
            }
            Condition part = condition.get(0);
            if (part == null) {
                return operator == Operator.IS_UNDEFINED;
            }
            Boolean result = part.evaluate(experiment);
            if (result == null) {
                return operator == Operator.IS_UNDEFINED;
            } else {
                return operator != Operator.IS_UNDEFINED;
            }
        }
        return null;
    }

    /**
     * For a String value, the operator decides whether to look it up as a key in the source, test
     * it as a known key, or parse it as an operator name. Without a String value, the "missing"
     * and "unknown" operators are true, the "present" and "known" ones false, and any other
     * operator is undecided.
     */
    private Boolean evaluateAgainstProvider(ValueSource source) {
        if (value != null && value instanceof String) {
            if (operator == Operator.VALUE_MISSING) {
                // lookupValue returns null for an unknown key, a null stored value, or a
                // RuntimeException from the source, so VALUE_MISSING is true in all three cases.
                return lookupValue((String)value, source) == null;
            }
            if (operator == Operator.VALUE_PRESENT) {
                return lookupValue((String)value, source) != null;
            }
            if (operator == Operator.IS_KNOWN_KEY) {
                return isKnownKey((String)value, source);
            }
            if (operator == Operator.IS_UNKNOWN_KEY) {
                return !isKnownKey((String)value, source);
            }
            if (operator == Operator.IS_KNOWN_OPERATOR) {
                // parseOperator logs a warning when the name is not recognised, so
                // IS_UNKNOWN_OPERATOR checks log as a side effect.
                return parseOperator((String)value) != Operator.UNKNOWN;
            }
            if (operator == Operator.IS_UNKNOWN_OPERATOR) {
                return parseOperator((String)value) == Operator.UNKNOWN;
            }

            Logger.logWarning(TAG, strings[48] + operatorName(operator));
            return null;
        }
        if (operator == Operator.VALUE_MISSING || operator == Operator.IS_UNKNOWN_KEY || operator == Operator.IS_UNKNOWN_OPERATOR) {
            return Boolean.TRUE;
        }
        if (operator != Operator.VALUE_PRESENT && operator != Operator.IS_KNOWN_KEY && operator != Operator.IS_KNOWN_OPERATOR) {
            Logger.logWarning(TAG, strings[47] + operatorName(operator));
            return null;
        }
        return Boolean.FALSE;
    }

    /**
     * Precondition: selector is non-null, which evaluate and toJsonWithContext check beforehand.
     * Calling this for LOGICAL, PROVIDER or INVALID types throws IllegalStateException.
     */
    private Object resolveValue(EvaluationContext experiment) {
        if (valueType != ValueType.VALUE && valueType != ValueType.LIST && valueType != ValueType.MAP && valueType != ValueType.SET) {
            throw new IllegalStateException(strings[37]);
        }
        Object result = selector.resolve(experiment);
        if (result == null) {
            selector.reportMissingValue();
        }
        return result;
    }

    /**
     * Logs at debug level for unknown keys, so callers that need a lookup after this do not log
     * again.
     */
    private static boolean isKnownKey(String key, ValueSource source) {
        final boolean knownKey = source.containsKey(key);
        if (!knownKey) {
            Logger.logTaggedDebug(TAG, strings[64] + key + strings[63]);
        }
        return knownKey;
    }

    /**
     * Turns an unknown key, a null stored value, or a RuntimeException from getValue into null,
     * logging each case differently.
     */
    private static Object lookupValue(String keyName, ValueSource source) {
        if (!isKnownKey(keyName, source)) {
            return null; // already logged isKnownKey()
        }

        Object result;
        try {
            result = source.getValue(keyName);

            if (result == null) {
                Logger.logTaggedDebug(TAG, strings[62] + keyName);
            }
        } catch (RuntimeException e) {
            Logger.logErrorThrowable(TAG, strings[60] + keyName, e);
            Logger.logTaggedDebug(TAG, strings[61] + keyName);
            result = null;
        }
        return result;
    }

    /**
     * Returns UNKNOWN for unrecognised names rather than throwing, leaving callers to handle it;
     * valueTypeFor then maps it to INVALID when UNKNOWN has no table entry.
     */
    static Operator parseOperator(String operatorName) {
        Operator o = Operator.fromString(operatorName);
        if (o == Operator.UNKNOWN) {
            Logger.logTaggedWarning(TAG, strings[33] + operatorName + strings[32]);
        }
        return o;
    }

    static String operatorName(Operator operator) {
        if (operator == Operator.UNKNOWN) {
            Logger.logWarning(TAG, strings[89] + operator + strings[88]);
        }
        return operator.toString();
    }

    /**
     * Looks the operator up in operatorTypes; any operator without an entry, including UNKNOWN,
     * becomes INVALID with a warning.
     */
    static ValueType valueTypeFor(Operator operator) {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        }
        Logger.logWarning(TAG, strings[15] + operator + strings[14]);
        return ValueType.INVALID;
    }

    /**
     * Filled once by the static block below; every operator that fromJson should accept needs an
     * entry here, or it parses as INVALID.
     */
    static private final Map<Operator, ValueType> operatorTypes = new HashMap<Operator, ValueType>();

    static {
        operatorTypes.put(Operator.EQUALS, ValueType.VALUE);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.VALUE);
        operatorTypes.put(Operator.MATCHES_REGEX, ValueType.VALUE);
        operatorTypes.put(Operator.NOT_MATCHES_REGEX, ValueType.VALUE);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.VALUE);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.VALUE);
        operatorTypes.put(Operator.LESS_THAN, ValueType.VALUE);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, ValueType.VALUE);
        operatorTypes.put(Operator.IS_TRUE, ValueType.VALUE);

        operatorTypes.put(Operator.CONTAINS_MATCH, ValueType.MAP);

        operatorTypes.put(Operator.IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN_LIST, ValueType.LIST);

        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);

        operatorTypes.put(Operator.AND, ValueType.LOGICAL);
        operatorTypes.put(Operator.OR, ValueType.LOGICAL);
        operatorTypes.put(Operator.NOT, ValueType.LOGICAL);
        operatorTypes.put(Operator.IS_UNDEFINED, ValueType.LOGICAL);
        operatorTypes.put(Operator.IS_DEFINED, ValueType.LOGICAL);

        operatorTypes.put(Operator.VALUE_MISSING, ValueType.PROVIDER);
        operatorTypes.put(Operator.VALUE_PRESENT, ValueType.PROVIDER);
        operatorTypes.put(Operator.IS_KNOWN_KEY, ValueType.PROVIDER);
        operatorTypes.put(Operator.IS_UNKNOWN_KEY, ValueType.PROVIDER);
        operatorTypes.put(Operator.IS_KNOWN_OPERATOR, ValueType.PROVIDER);
        operatorTypes.put(Operator.IS_UNKNOWN_OPERATOR, ValueType.PROVIDER);
    }

    /**
     * Filled by the static block below during class initialisation, before any method that reads
     * it can run.
     */
    private static final String[] strings = new String[90];

    // Strings are stored XOR-encoded and decoded when the class is loaded
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        for (int n = 0; n < encoded.length; ++n) {
            strings[n] = decode(encoded[n]);
        }
    }

    /**
     * Each character is XORed with one of five constants chosen by its position modulo 5; applying
     * decode twice gives back the input. The result is interned.
     */
    private static String decode(String original) {
        char[] chars = original.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] ^ (i%5 == 0 ? 10 : (i%5 == 1 ? 7 : (i%5 == 2 ? 53 : (i%5 == 3 ? 38 : 29)))));
        }
        return new String(chars).intern();
    }
}

// Stand-in for the kd.bos platform: a filter on a record's property path. and/or change the filter
// itself and apply left to right.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nexts = new ArrayList<>();
    private final List<Boolean> nextIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nexts.add(filter);
        nextIsAnd.add(true);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nexts.add(filter);
        nextIsAnd.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path this filter and those joined to it name. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        for (QFilter next : nexts) {
            properties.addAll(next.getProperties());
        }
        return properties;
    }

    /** Whether the record whose paths the resolver reads passes this filter. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testOwn(resolver);
        for (int i = 0; i < nexts.size(); i++) {
            boolean next = nexts.get(i).test(resolver);
            result = nextIsAnd.get(i) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(Function<String, Object> resolver) {
        Object left = property.matches("\\d+") ? Long.valueOf(property) : resolver.apply(property);
        List<?> values = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        if (left == null && !values.isEmpty() && values.get(0) instanceof Number) {
            // an absent reference compared with a number counts as 0
            left = 0L;
        }
        if (!"in".equals(cp) && !"not in".equals(cp)) {
            return Values.holds(cp, left, value);
        }
        boolean found = false;
        for (Object candidate : values) {
            found |= Values.equal(left, candidate);
        }
        return found == "in".equals(cp);
    }
}

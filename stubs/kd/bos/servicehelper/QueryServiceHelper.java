// Stand-in for the kd.bos platform: flat queries on the stand-in's RecordStore. A row is a record,
// or an entry row beside its header's values when a selected field, filter or orderBy path goes
// into an entry. A selected item is "path", "path alias" or "expression as alias", where the
// expression may be concat(a, b); a reference gives its id and a bare entry name the row's id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.RecordStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.Values;

/**
 * Builds every row in memory from RecordStore and ignores algoKey, unlike the platform, where
 * queryDataSet runs an ORM query against the database and uses algoKey to name that query.
 */
public class QueryServiceHelper {
    private static final Pattern AS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");
    private static final Pattern PATH_ALIAS = Pattern.compile("^([\\w.]+)\\s+(\\S+)$");

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String> items = split(selectFields);
        String[] names = new String[items.size()];
        List<Function<Function<String, Object>, Object>> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            String item = items.get(i);
            Matcher as = AS.matcher(item);
            Matcher pathAlias = PATH_ALIAS.matcher(item);
            String expression = as.matches() ? as.group(1).trim() : pathAlias.matches() ? pathAlias.group(1) : item;
            names[i] = as.matches() ? as.group(2) : pathAlias.matches() ? pathAlias.group(2) : item;
            columns.add(column(expression, paths));
        }
        List<String> orderPaths = new ArrayList<>();
        if (orderBy != null) {
            orderPaths.addAll(split(orderBy));
            paths.addAll(orderPaths);
        }
        for (QFilter filter : filters) {
            paths.addAll(filter.getProperties());
        }
        List<DynamicObject> records = RecordStore.list(entity);
        String entry = entryName(records, paths);

        List<Object[]> rows = new ArrayList<>();
        List<Object[]> sortKeys = new ArrayList<>();
        for (DynamicObject record : records) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(record.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Function<String, Object> resolver = path -> resolve(record, entry, entryRow, path);
                if (!BusinessDataServiceHelper.matches(filters, resolver)) {
                    continue;
                }
                Object[] row = new Object[names.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = columns.get(i).apply(resolver);
                }
                rows.add(row);
                sortKeys.add(orderPaths.stream().map(path -> resolver.apply(path.trim().split("\\s+")[0])).toArray());
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            order.add(i);
        }
        order.sort((a, b) -> {
            for (int k = 0; k < orderPaths.size(); k++) {
                int result = Values.ORDER.compare(sortKeys.get(a)[k], sortKeys.get(b)[k]);
                if (result != 0) {
                    return orderPaths.get(k).trim().toLowerCase().endsWith(" desc") ? -result : result;
                }
            }
            return 0;
        });
        List<Object[]> sorted = new ArrayList<>();
        for (int index : order) {
            sorted.add(rows.get(index));
        }
        return new DataSet(names, sorted);
    }

    private static Function<Function<String, Object>, Object> column(String expression, List<String> paths) {
        if (expression.toLowerCase().startsWith("concat(") && expression.endsWith(")")) {
            List<String> args = split(expression.substring(7, expression.length() - 1));
            for (String arg : args) {
                if (!isLiteral(arg)) {
                    paths.add(arg);
                }
            }
            return resolver -> {
                StringBuilder text = new StringBuilder();
                for (String arg : args) {
                    Object value = isLiteral(arg) ? arg.substring(1, arg.length() - 1) : resolver.apply(arg);
                    text.append(value == null ? "" : value);
                }
                return text.toString();
            };
        }
        paths.add(expression);
        return resolver -> resolver.apply(expression);
    }

    private static boolean isLiteral(String arg) {
        return arg.length() >= 2 && (arg.startsWith("\"") && arg.endsWith("\"") || arg.startsWith("'") && arg.endsWith("'"));
    }

    /** The first name of a path that holds entry rows in some record, null when none does. */
    private static String entryName(List<DynamicObject> records, List<String> paths) {
        for (String path : paths) {
            String first = path.trim().split("[.\\s]")[0];
            for (DynamicObject record : records) {
                if (record.get(first) instanceof DynamicObjectCollection) {
                    return first;
                }
            }
        }
        return null;
    }

    private static Object resolve(DynamicObject record, String entry, DynamicObject entryRow, String path) {
        if (entry != null && (path.equals(entry) || path.startsWith(entry + "."))) {
            if (entryRow == null) {
                return null;
            }
            return path.equals(entry) ? entryRow.getPkValue() : RecordStore.resolve(entryRow, path.substring(entry.length() + 1));
        }
        return RecordStore.resolve(record, path);
    }

    /** Splits on commas that are not inside parentheses. */
    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        StringBuilder part = new StringBuilder();
        for (char c : text.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString().trim());
        return parts;
    }
}

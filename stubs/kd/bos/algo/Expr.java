// Stand-in for the kd.bos platform: the filter expressions of a DataSet: column names, numbers,
// '...' strings, = <> != < > <= >=, like and not like with %, is (not) null, and, or, parentheses.
// A comparison with null is false.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.Values;

final class Expr {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(-?\\d+(?:\\.\\d+)?)|'([^']*)'|(<>|!=|<=|>=|=|<|>|\\(|\\))|([A-Za-z_][\\w.]*))");
    private final List<String[]> tokens = new ArrayList<>();
    private int pos;

    private Expr(String text) {
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            end = matcher.end();
            for (int group = 1; group <= 4; group++) {
                if (matcher.group(group) != null) {
                    tokens.add(new String[]{String.valueOf(group), matcher.group(group)});
                }
            }
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read expression at: " + text.substring(end));
        }
    }

    static Predicate<Row> parse(String text) {
        Expr expr = new Expr(text);
        Predicate<Row> predicate = expr.or();
        if (expr.pos != expr.tokens.size()) {
            throw new IllegalArgumentException("cannot read expression: " + text);
        }
        return predicate;
    }

    private boolean accept(String type, String text) {
        if (pos < tokens.size() && tokens.get(pos)[0].equals(type) && tokens.get(pos)[1].equalsIgnoreCase(text)) {
            pos++;
            return true;
        }
        return false;
    }

    private Predicate<Row> or() {
        Predicate<Row> predicate = and();
        while (accept("4", "or")) {
            predicate = predicate.or(and());
        }
        return predicate;
    }

    private Predicate<Row> and() {
        Predicate<Row> predicate = comparison();
        while (accept("4", "and")) {
            predicate = predicate.and(comparison());
        }
        return predicate;
    }

    private Predicate<Row> comparison() {
        if (accept("3", "(")) {
            Predicate<Row> inner = or();
            if (!accept("3", ")")) {
                throw new IllegalArgumentException("missing )");
            }
            return inner;
        }
        Function<Row, Object> left = operand();
        if (accept("4", "is")) {
            boolean not = accept("4", "not");
            if (!accept("4", "null")) {
                throw new IllegalArgumentException("expected null after is");
            }
            return row -> (left.apply(row) == null) != not;
        }
        boolean not = accept("4", "not");
        if (accept("4", "like")) {
            Function<Row, Object> right = operand();
            return row -> {
                Object value = left.apply(row);
                Object pattern = right.apply(row);
                return value != null && pattern != null && value.toString().matches(likeRegex(pattern.toString())) != not;
            };
        }
        String op = tokens.get(pos++)[1];
        Function<Row, Object> right = operand();
        return row -> Values.holds(op, left.apply(row), right.apply(row));
    }

    private Function<Row, Object> operand() {
        String[] token = tokens.get(pos++);
        switch (token[0]) {
            case "1":
            case "2":
                return row -> token[1];
            case "4":
                return row -> row.get(token[1]);
            default:
                throw new IllegalArgumentException("unexpected " + token[1]);
        }
    }

    private static String likeRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }
}

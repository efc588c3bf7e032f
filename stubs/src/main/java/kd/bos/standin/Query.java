// Stand-in machinery: in-memory queries over the Store. Evaluates QFilters (dotted paths through
// references and entries), parses QFilter.of expressions, select lists and order-by lists.
package kd.bos.standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Evaluates filters row by row over Store.all, expanding the entries named in a select, order or
 * filter into one context per combination of entry rows, and reads each column through values;
 * parse turns QFilter.of text into QFilter trees, chaining "or" over "and" groups from left to
 * right.
 */
public final class Query {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(\\?)|(>=|<=|!=|<>|==|=|>|<)|([(),])|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*))");

    private Query() {
    }

    /** A flat query result: column names and rows of values. */
    public static final class Table {
        public final List<String> names = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    /** Full rows of the entity that match every filter, ordered by orderBy (may be null). */
    public static List<DynamicObject> rows(String entity, QFilter[] filters, String orderBy) {
        List<Object[]> ctx = contexts(entity, filters, orderBy, Collections.emptySet());
        List<DynamicObject> list = new ArrayList<>();
        for (Object[] c : ctx) {
            list.add((DynamicObject) c[0]);
        }
        return list;
    }

    public static Table select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = Meta.entityType(entity);
        List<String[]> cols = columns(selectFields, type);
        Set<String> entries = new LinkedHashSet<>();
        for (String[] c : cols) {
            if (!c[0].startsWith("'")) {
                addEntry(type, c[0], entries);
            }
        }
        for (String[] o : order(orderBy)) {
            addEntry(type, o[0], entries);
        }
        Table t = new Table();
        for (String[] c : cols) {
            t.names.add(c[1]);
        }
        for (Object[] c : contexts(entity, filters, orderBy, entries)) {
            if (top > 0 && t.rows.size() >= top) {
                break;
            }
            Object[] r = new Object[cols.size()];
            for (int i = 0; i < r.length; i++) {
                String e = cols.get(i)[0];
                r[i] = e.startsWith("'") ? e.substring(1, e.length() - 1)
                        : out(values((DynamicObject) c[0], e, bound(c)).get(0));
            }
            t.rows.add(r);
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> bound(Object[] c) {
        return (Map<String, DynamicObject>) c[1];
    }

    /** Matching (row, bound entry rows) pairs: one per combination of rows of the given entries. */
    private static List<Object[]> contexts(String entity, QFilter[] filters, String orderBy, Set<String> entries) {
        DynamicObjectType type = Meta.entityType(entity);
        Set<String> filterEntries = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                filterEntries(type, f, filterEntries);
            }
        }
        filterEntries.removeAll(entries);
        List<Object[]> list = new ArrayList<>();
        for (DynamicObject row : Store.all(entity)) {
            // Entries named by columns or order-by split a row into one result per combination of
            // their rows, while entries named only by filters need just one matching combination,
            // so they never add result rows; for example, a row with two entry rows gives two
            // results when an entry field is selected and one when it is only filtered on.
            for (Map<String, DynamicObject> b : bindings(row, entries, new HashMap<>())) {
                boolean ok = false;
                for (Map<String, DynamicObject> fb : bindings(row, filterEntries, b)) {
                    if (matches(row, filters, fb)) {
                        ok = true;
                        break;
                    }
                }
                if (ok) {
                    list.add(new Object[] {row, b});
                }
            }
        }
        List<String[]> order = order(orderBy);
        if (!order.isEmpty()) {
            list.sort((x, y) -> {
                for (String[] o : order) {
                    int c = compare(values((DynamicObject) x[0], o[0], bound(x)).get(0),
                            values((DynamicObject) y[0], o[0], bound(y)).get(0));
                    if (c != 0) {
                        return "desc".equals(o[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        return list;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject row, Set<String> entries, Map<String, DynamicObject> base) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        out.add(base);
        for (String e : entries) {
            List<DynamicObject> rows = new ArrayList<>(row.getDynamicObjectCollection(e));
            if (rows.isEmpty()) {
                // An entry with no rows still gives one binding whose value is null, so the row
                // itself is kept and its entry columns read as null.
                rows.add(null);
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> m : out) {
                for (DynamicObject r : rows) {
                    Map<String, DynamicObject> n = new HashMap<>(m);
                    n.put(e, r);
                    next.add(n);
                }
            }
            out = next;
        }
        return out;
    }

    private static void addEntry(DynamicObjectType type, String path, Set<String> entries) {
        String head = path.split("\\.")[0];
        if (type.getProperty(head) instanceof EntryProp) {
            entries.add(head);
        }
    }

    private static void filterEntries(DynamicObjectType type, QFilter f, Set<String> entries) {
        if (f == null) {
            return;
        }
        addEntry(type, f.getProperty(), entries);
        for (QFilter.QFilterNest n : f.getNests(true)) {
            addEntry(type, n.getFilter().getProperty(), entries);
        }
    }

    public static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, p -> values(row, p, bound))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject row, QFilter... filters) {
        return matches(row, filters, null);
    }

    /** The values a path reaches from a row; entry and collection steps give one value per row. */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        if (row.values().containsKey(path)) {
            return Collections.singletonList(row.values().get(path));
        }
        String[] parts = path.split("\\.");
        List<Object> cur = Collections.singletonList(row);
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (!(o instanceof DynamicObject)) {
                    next.add("id".equals(p) ? o : null);
                    continue;
                }
                if (i == 0 && bound != null && bound.containsKey(p)) {
                    next.add(bound.get(p));
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                IDataEntityProperty prop = d.getDataEntityType().getProperty(p);
                Object v = prop == null && "id".equals(p) ? d.getPkValue() : d.get(p);
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                    if (((DynamicObjectCollection) v).isEmpty()) {
                        next.add(null);
                    }
                } else if (v == null && prop instanceof BasedataProp) {
                    next.add(0L);
                } else if (v == null && prop instanceof BooleanProp) {
                    next.add(Boolean.FALSE);
                } else {
                    next.add(v);
                }
            }
            cur = next;
        }
        return cur;
    }

    /** A query cell: a reference gives its id, a multi-language text its current text. */
    public static Object out(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof LocaleString ? v.toString() : v;
    }

    /** Select list items as {expression, alias}: "a.b", "a.b as x", "a.b x", "'c' x", "*". */
    public static List<String[]> columns(String selectFields, DynamicObjectType type) {
        List<String[]> cols = new ArrayList<>();
        for (String item : splitTop(selectFields == null || selectFields.trim().isEmpty() ? "*" : selectFields)) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            if ("*".equals(item)) {
                for (IDataEntityProperty p : type.getProperties()) {
                    if (!(p instanceof EntryProp)) {
                        cols.add(new String[] {p.getName(), p.getName()});
                    }
                }
                continue;
            }
            String expr;
            String rest;
            if (item.startsWith("'")) {
                int end = item.indexOf('\'', 1);
                expr = item.substring(0, end + 1);
                rest = item.substring(end + 1).trim();
            } else {
                String[] w = item.split("\\s+", 2);
                expr = w[0];
                rest = w.length > 1 ? w[1].trim() : "";
            }
            if (rest.toLowerCase().startsWith("as ")) {
                rest = rest.substring(3).trim();
            }
            cols.add(new String[] {expr, rest.isEmpty() ? expr : rest});
        }
        return cols;
    }

    private static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    /** Order-by items as {path, "asc"|"desc"}. */
    public static List<String[]> order(String orderBy) {
        List<String[]> list = new ArrayList<>();
        if (orderBy != null) {
            for (String item : orderBy.split(",")) {
                String[] w = item.trim().split("\\s+");
                if (!w[0].isEmpty()) {
                    list.add(new String[] {w[0], w.length > 1 ? w[1].toLowerCase() : "asc"});
                }
            }
        }
        return list;
    }

    // ---- filter evaluation

    public static boolean test(QFilter f, Function<String, List<Object>> resolver) {
        boolean r = condition(f, resolver);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            boolean x = test(n.getFilter(), resolver);
            r = "OR".equalsIgnoreCase(n.getOp()) ? r || x : r && x;
        }
        return r;
    }

    private static boolean condition(QFilter f, Function<String, List<Object>> resolver) {
        String cp = f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        Object target = f.getValue();
        if (f.isExpressValue() && target != null) {
            // A field-to-field comparison resolves the right-hand path and compares against only
            // its first value.
            target = operand(target.toString().trim(), resolver).get(0);
        }
        for (Object v : operand(f.getProperty(), resolver)) {
            if (one(cp, v, target)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> operand(String p, Function<String, List<Object>> resolver) {
        if (NUMBER.matcher(p).matches()) {
            return Collections.singletonList(new BigDecimal(p));
        }
        if (p.length() > 1 && p.startsWith("'") && p.endsWith("'")) {
            return Collections.singletonList(p.substring(1, p.length() - 1).replace("''", "'"));
        }
        List<Object> v = resolver.apply(p);
        return v == null || v.isEmpty() ? Collections.singletonList(null) : v;
    }

    private static boolean one(String cp, Object v, Object target) {
        switch (cp) {
            case "=":
            case "==":
                return equal(v, target);
            case "!=":
            case "<>":
                return !equal(v, target);
            case ">":
                return compare(v, target) > 0;
            case "<":
                return compare(v, target) < 0;
            case ">=":
                return compare(v, target) >= 0;
            case "<=":
                return compare(v, target) <= 0;
            case "in":
                return in(v, target);
            case "not in":
                return !in(v, target);
            case "like":
                return like(v, target);
            case "not like":
                return !like(v, target);
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            default:
                throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
    }

    public static List<Object> elements(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static boolean in(Object v, Object target) {
        for (Object t : elements(target)) {
            if (equal(v, t)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : norm(pattern).toString().toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(norm(v).toString()).matches();
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return Store.key(((DynamicObject) v).getPkValue());
        }
        return v instanceof LocaleString || v instanceof Character ? v.toString() : v;
    }

    /** A value as a boolean: true, a non-zero number, "1" or "true". */
    public static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String && NUMBER.matcher(((String) v).trim()).matches()) {
            return new BigDecimal(v.toString().trim());
        }
        return null;
    }

    /** Loose equality: numbers by value whatever their type, booleans against 1/0/true/false, rows by pk. */
    public static boolean equal(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            Object o = a == null ? b : a;
            // With a null on either side, the values are equal when the other side is null, any
            // zero number, the empty string or false, so "= 0" also matches an unset reference.
            return o == null || o instanceof Number && num(o).signum() == 0 || "".equals(o) || Boolean.FALSE.equals(o);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Date || b instanceof Date) {
            return Store.toDate(a).getTime() == Store.toDate(b).getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return a.toString().equals(b.toString());
    }

    /** Order of two values (nulls first); numbers by value, dates by time, else text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Store.toDate(a).compareTo(Store.toDate(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    // ---- QFilter.of expressions

    public static QFilter parse(String expression, Object... params) {
        List<String[]> toks = new ArrayList<>();
        Matcher m = TOKEN.matcher(expression);
        int pos = 0;
        while (pos < expression.length() && !expression.substring(pos).trim().isEmpty()) {
            if (!m.find(pos) || m.start() != pos) {
                throw new IllegalArgumentException("cannot parse filter: " + expression);
            }
            for (int g = 1; g <= 6; g++) {
                if (m.group(g) != null) {
                    toks.add(new String[] {String.valueOf(g), m.group(g)});
                }
            }
            pos = m.end();
        }
        Parser p = new Parser(toks, params == null ? new Object[0] : params);
        QFilter f = p.expr();
        if (p.pos < toks.size()) {
            throw new IllegalArgumentException("cannot parse filter: " + expression);
        }
        return f;
    }

    private static final class Parser {
        private final List<String[]> toks;
        private final Object[] params;
        private int pos;
        private int param;

        Parser(List<String[]> toks, Object[] params) {
            this.toks = toks;
            this.params = params;
        }

        private String peek() {
            return pos < toks.size() ? toks.get(pos)[1] : "";
        }

        private boolean word(String w) {
            if (pos < toks.size() && "6".equals(toks.get(pos)[0]) && w.equalsIgnoreCase(toks.get(pos)[1])) {
                pos++;
                return true;
            }
            return false;
        }

        QFilter expr() {
            QFilter f = and();
            while (word("or")) {
                f.or(and());
            }
            return f;
        }

        private QFilter and() {
            QFilter f = primary();
            while (word("and")) {
                f.and(primary());
            }
            return f;
        }

        private QFilter primary() {
            if ("(".equals(peek())) {
                pos++;
                QFilter f = expr();
                pos++;
                return f;
            }
            String left = toks.get(pos++)[1];
            String cp;
            if (word("is")) {
                cp = word("not") ? "is not null" : "is null";
                word("null");
                return new QFilter(left, cp, null);
            }
            if (word("not")) {
                cp = word("in") ? "not in" : "not like";
                if ("not like".equals(cp)) {
                    word("like");
                }
            } else if (word("in")) {
                cp = "in";
            } else if (word("like")) {
                cp = "like";
            } else {
                cp = toks.get(pos++)[1];
            }
            if ("(".equals(peek())) {
                pos++;
                List<Object> list = new ArrayList<>();
                while (!")".equals(peek())) {
                    if (",".equals(peek())) {
                        pos++;
                    } else {
                        list.add(value());
                    }
                }
                pos++;
                // "in (?)" given a single collection parameter uses that collection as the list
                // instead of wrapping it.
                return new QFilter(left, cp, list.size() == 1 && list.get(0) instanceof Collection ? list.get(0) : list);
            }
            // A bare word after the operator, other than null, is read as a field path, so "a = b"
            // compares two fields through sqlExpress.
            if ("6".equals(toks.get(pos)[0]) && !"null".equalsIgnoreCase(peek())) {
                return QFilter.sqlExpress(left, cp, toks.get(pos++)[1]);
            }
            return new QFilter(left, cp, value());
        }

        private Object value() {
            String[] t = toks.get(pos++);
            switch (t[0]) {
                case "1":
                    return t[1].substring(1, t[1].length() - 1).replace("''", "'");
                case "2":
                    return params[param++];
                case "5":
                    return t[1].contains(".") ? (Object) new BigDecimal(t[1]) : (Object) Long.valueOf(t[1]);
                default:
                    return null;
            }
        }
    }
}

// Stand-in of the PLM server's query: type, vault and a where expression evaluated on each object.
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.StringList;

/**
 * Matches objects by exact type and by vault, where "*" accepts any. A where expression may then
 * combine == and != comparisons on quoted literals with and, or and parentheses, and a trailing
 * .value is dropped from field names. The pageSize argument is ignored, since all matching rows
 * are collected at once. A selected field that an object lacks gives an empty string.
 */
public class Query {

    private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|==|!=|'[^']*'|[^\\s()=!']+)");

    private String type = "";
    private String vault = "*";
    private String where = "";

    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    public void setVaultPattern(String vault) {
        this.vault = vault;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    /** The matching objects in file order, with the selected values of each. */
    public QueryIterator getIterator(Context ctx, StringList selects, short pageSize) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(where);
        while (matcher.lookingAt()) {
            tokens.add(matcher.group(1));
            matcher.region(matcher.end(), where.length());
        }
        if (!where.substring(matcher.regionStart()).trim().isEmpty()) {
            throw new IllegalArgumentException("Bad where expression: " + where);
        }
        List<BusinessObjectWithSelect> rows = new ArrayList<>();
        for (Map<String, String> fields : ctx.objects.values()) {
            if (type.equals(fields.get("type")) && (vault.equals("*") || vault.equals(fields.get("vault")))
                    && (tokens.isEmpty() || new Where(tokens, fields).evaluate())) {
                Map<String, String> selectData = new HashMap<>();
                for (String select : selects) {
                    selectData.put(select, fields.getOrDefault(select, ""));
                }
                rows.add(new BusinessObjectWithSelect(selectData));
            }
        }
        return new QueryIterator(rows);
    }

    /** or-terms of and-terms of comparisons "field == 'literal'" or "field != 'literal'", grouped with parentheses. */
    private static class Where {

        private final List<String> tokens;
        private final Map<String, String> fields;
        private int next = 0;

        Where(List<String> tokens, Map<String, String> fields) {
            this.tokens = tokens;
            this.fields = fields;
        }

        boolean evaluate() {
            boolean result = or();
            if (next != tokens.size()) {
                throw new IllegalArgumentException("Unexpected '" + tokens.get(next) + "' in where expression");
            }
            return result;
        }

        private boolean or() {
            boolean result = and();
            while (accept("or")) {
                result |= and();
            }
            return result;
        }

        private boolean and() {
            boolean result = comparison();
            while (accept("and")) {
                result &= comparison();
            }
            return result;
        }

        private boolean comparison() {
            if (accept("(")) {
                boolean result = or();
                expect(")");
                return result;
            }
            String field = take().replaceFirst("\\.value$", "");
            String operator = take();
            String literal = take();
            if (!literal.startsWith("'") || !(operator.equals("==") || operator.equals("!="))) {
                throw new IllegalArgumentException("Bad comparison in where expression: " + field + operator + literal);
            }
            boolean equal = fields.getOrDefault(field, "").equals(literal.substring(1, literal.length() - 1));
            return operator.equals("==") == equal;
        }

        private boolean accept(String token) {
            if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(token)) {
                next++;
                return true;
            }
            return false;
        }

        private void expect(String token) {
            if (!accept(token)) {
                throw new IllegalArgumentException("Missing '" + token + "' in where expression");
            }
        }

        private String take() {
            if (next >= tokens.size()) {
                throw new IllegalArgumentException("Where expression ends too early");
            }
            return tokens.get(next++);
        }
    }
}

/*
 * Evaluates a condition string to a boolean. Placeholders are first expanded for the player and
 * optional target. The text is then split into tokens and read by a recursive-descent parser,
 * where || binds looser than &&, and && binds looser than comparisons and parentheses. Any
 * tokenizing or parsing error makes the result false, while a null or blank expression counts as
 * true.
 */
package ft.keraune.funtalismans.rules;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class IfExpressionEvaluator {

    private IfExpressionEvaluator() {}

    /**
     * A null or blank condition returns true before any resolving, so an unset condition always
     * passes.
     */
    public static boolean eval(RuleServices services, Player player, @Nullable Player target, String expr) {
        if (expr == null || expr.isBlank()) return true;

        String resolved = services.placeholders().resolve(player, target, expr);

        return evalResolved(resolved);
    }

    /**
     * Errors never reach the caller; they become false. Leftover tokens count as errors, so "1 2"
     * reads 1, stops at the second value, and then fails the end check, giving false.
     */
    static boolean evalResolved(String resolved) {
        if (resolved == null) return false;

        try {
            var ts = new TokenStream(tokenize(resolved));
            boolean v = parseOr(ts);
            if (!ts.atEnd()) throw new IllegalArgumentException("Unexpected trailing token: " + ts.peek().value);
            return v;
        } catch (Exception e) {
            return false;
        }
    }

    // tokens

    private enum TokenType {
        LP, RP,
        AND, OR,
        GT, LT, GTE, LTE,
        EQ, NEQ,   // normal ==/!=
        EQI, NEQI, // ===/!== case-insensitive
        VALUE
    }

    /**
     * A token's kind plus its source text; the text matters only for VALUE tokens.
     */
    private record Tok(TokenType type, String value) {}

    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0;

        while (i < s.length()) {
            char c = s.charAt(i);

            if (Character.isWhitespace(c)) { i++; continue; }

            if (c == '(') { out.add(new Tok(TokenType.LP, "(")); i++; continue; }
            if (c == ')') { out.add(new Tok(TokenType.RP, ")")); i++; continue; }

            // 3-char ops
            if (i + 2 < s.length()) {
                // Three-character operators are tried before two-character ones. Otherwise "==="
                // would split into "==" and a lone "=", and the tokenizer would reject that.
                String three = s.substring(i, i + 3);
                if (three.equals("===")) { out.add(new Tok(TokenType.EQI, three)); i += 3; continue; }
                if (three.equals("!==")) { out.add(new Tok(TokenType.NEQI, three)); i += 3; continue; }
            }

            // 2-char ops
            if (i + 1 < s.length()) {
                // A lone '=', '!', '&' or '|' matches none of these cases and falls through to
                // value reading.
                String two = s.substring(i, i + 2);
                switch (two) {
                    case "&&" -> { out.add(new Tok(TokenType.AND, two)); i += 2; continue; }
                    case "||" -> { out.add(new Tok(TokenType.OR, two)); i += 2; continue; }
                    case ">=" -> { out.add(new Tok(TokenType.GTE, two)); i += 2; continue; }
                    case "<=" -> { out.add(new Tok(TokenType.LTE, two)); i += 2; continue; }
                    case "==" -> { out.add(new Tok(TokenType.EQ, two)); i += 2; continue; }
                    case "!=" -> { out.add(new Tok(TokenType.NEQ, two)); i += 2; continue; }
                }
            }

            // 1-char ops
            if (c == '>') { out.add(new Tok(TokenType.GT, ">")); i++; continue; }
            if (c == '<') { out.add(new Tok(TokenType.LT, "<")); i++; continue; }

            // VALUE: read until whitespace/parens/operator start
            int j = i;
            // A value runs up to whitespace, a parenthesis or any character that can start an
            // operator, so values cannot hold spaces. For example, "foo bar == x" leaves trailing
            // tokens and evaluates to false.
            while (j < s.length()) {
                char ch = s.charAt(j);
                if (Character.isWhitespace(ch) || ch == '(' || ch == ')' ||
                        ch == '&' || ch == '|' || ch == '>' || ch == '<' || ch == '=' || ch == '!') {
                    break;
                }
                j++;
            }

            // Only a lone '&', '|', '=' or '!' reaches here with an empty value, so "a = b" throws
            // and evaluates to false.
            if (j == i) throw new IllegalArgumentException("Unsupported operator at position " + i);

            String val = s.substring(i, j);
            out.add(new Tok(TokenType.VALUE, val));
            i = j;
        }

        return out;
    }

    /**
     * A cursor over the token list; peek and next return null past the end instead of throwing.
     */
    private static final class TokenStream {
        private final List<Tok> tokens;
        private int idx = 0;

        TokenStream(List<Tok> tokens) { this.tokens = tokens; }

        Tok peek() { return idx < tokens.size() ? tokens.get(idx) : null; }
        Tok next() { return idx < tokens.size() ? tokens.get(idx++) : null; }

        boolean eat(TokenType type) {
            Tok token = peek();
            if (token != null && token.type == type) { idx++; return true; }
            return false;
        }

        boolean atEnd() { return idx >= tokens.size(); }
    }

    // boolean-only parser

    private static boolean parseOr(TokenStream ts) {
        // The right side is always parsed, even when the left is already true, because its tokens
        // must be consumed. For example, "a || b && c" evaluates as a || (b && c).
        boolean left = parseAnd(ts);
        while (ts.eat(TokenType.OR)) {
            boolean right = parseAnd(ts);
            left = left || right;
        }
        return left;
    }

    private static boolean parseAnd(TokenStream ts) {
        // As with OR, every operand is parsed before combining, so a malformed right side fails
        // the whole expression.
        boolean left = parseCmp(ts);
        while (ts.eat(TokenType.AND)) {
            boolean right = parseCmp(ts);
            left = left && right;
        }
        return left;
    }

    /**
     * Comparisons do not chain: in "1 < 2 < 3" the second "<" is left over and the expression
     * becomes false.
     */
    private static boolean parseCmp(TokenStream ts) {
        // Parenthesized expression
        if (ts.eat(TokenType.LP)) {
            boolean v = parseOr(ts);
            if (!ts.eat(TokenType.RP)) throw new IllegalArgumentException("Missing closing parenthesis");
            return v;
        }

        // Left operand (value-only)
        String left = readValue(ts);

        Tok op = ts.peek();
        // A value at the very end stands alone and is judged by truthiness.
        if (op == null) return truthy(left);

        // No relational operator => truthiness evaluation of single operand
        if (op.type != TokenType.GT && op.type != TokenType.LT && op.type != TokenType.GTE && op.type != TokenType.LTE
                && op.type != TokenType.EQ && op.type != TokenType.NEQ && op.type != TokenType.EQI && op.type != TokenType.NEQI) {
            // When the next token is &&, || or ), the value stands alone and the enclosing level
            // handles that token.
            return truthy(left);
        }

        ts.next(); // consume operator

        // Right operand (value-only)
        String right = readValue(ts);

        return compare(left, right, op.type);
    }

    private static String readValue(TokenStream ts) {
        Tok token = ts.next();
        if (token == null || token.type != TokenType.VALUE) {
            throw new IllegalArgumentException("Expected a value");
        }
        return token.value;
    }

    /**
     * Blank text is false, and "true" and "false" in any case map to themselves. Numbers are true
     * unless zero, so "0" and "0.0" are false, and any other text such as "abc" is true.
     */
    private static boolean truthy(String v) {
        if (v == null) return false;
        String s = v.trim();
        if (s.isEmpty()) return false;

        if (s.equalsIgnoreCase("true")) return true;
        if (s.equalsIgnoreCase("false")) return false;

        // numeric non-zero => true
        try {
            return Double.parseDouble(s) != 0.0;
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * When both sides parse as doubles, the comparison is numeric, so "10 > 9" is true and "1.0 ==
     * 1" is true. Otherwise only the four equality operators work on the trimmed text, and
     * ordering operators on text always give false.
     */
    private static boolean compare(String a, String b, TokenType op) {
        a = a == null ? "" : a.trim();
        b = b == null ? "" : b.trim();

        boolean numeric = isNumber(a) && isNumber(b);

        if (numeric) {
            double x = Double.parseDouble(a);
            double y = Double.parseDouble(b);
            return switch (op) {
                case GT -> x > y;
                case LT -> x < y;
                case GTE -> x >= y;
                case LTE -> x <= y;
                case EQ -> x == y;
                case NEQ -> x != y;
                case EQI -> x == y; // no case meaning for numbers
                case NEQI -> x != y;
                default -> false;
            };
        }

        // string compare
        return switch (op) {
            case EQ -> a.equals(b);
            case NEQ -> !a.equals(b);
            case EQI -> a.equalsIgnoreCase(b);
            case NEQI -> !a.equalsIgnoreCase(b);
            default -> false;
        };
    }

    private static boolean isNumber(String s) {
        try { Double.parseDouble(s); return true; }
        catch (Exception e) { return false; }
    }
}

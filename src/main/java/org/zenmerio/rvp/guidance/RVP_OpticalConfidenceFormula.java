/*
 * Compiles a short text formula into a tree of lambdas and evaluates it to score optical
 * confidence from visibility, size and lighting factors. compile trims and length-checks the text,
 * then a recursive-descent Parser reads it once through a Brigadier StringReader and builds
 * Expression nodes with the binary and unary helpers. Each variable reads a value or a derived
 * statistic from a Factors record. score rounds the three inputs, wraps them in Factors and runs
 * the tree; the tree holds no mutable state, so one compiled formula can be reused for every call.
 * Parse errors are IllegalArgumentException messages carrying a one-based character position.
 */
package org.zenmerio.rvp.guidance;

import com.mojang.brigadier.StringReader;

import java.util.Locale;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;

/**
 * Optical-confidence expression evaluated over three factors.
 *
 * <h2>只读变量</h2>
 * <ul>
 *   <li>{@code V} 可视性</li>
 *   <li>{@code S} 目标视觉尺寸</li>
 *   <li>{@code L} 光照</li>
 *   <li>{@code A} 加权算术均值</li>
 *   <li>{@code M} 最小值</li>
 *   <li>{@code Q} 三因素中位数</li>
 *   <li>{@code B} {@code A} 与 {@code 2M - M^2} 中的较小者</li>
 * </ul>
 */
public final class RVP_OpticalConfidenceFormula {
    /**
     * Checked against the trimmed text, so surrounding whitespace does not count toward the limit.
     */
    public static final int MAX_LENGTH = 220;

    /**
     * Worked example with V=0.8, S=0.6, L=0.4: q=0.6, m=0.4, A=0.24+0.24+0.12=0.60 and B=min(0.60,
     * 0.8-0.16=0.64)=0.60, so the last branch gives max(0.60, .41)=0.60; with q=0.4 instead, the
     * score is at most .30*(0.8)^2=0.192.
     */
    public static final RVP_OpticalConfidenceFormula DEFAULT = compile(
            "if(q < .50, min(B, .30 * (q / .50)^2), if(m < .25, min(B, .40), max(B, .41)))"
    );

    /**
     * The trimmed text that was parsed, returned by source().
     */
    private final String source;

    /**
     * Root of the lambda tree built by the parser, evaluated once per score call.
     */
    private final Expression expression;

    private RVP_OpticalConfidenceFormula(String source, Expression expression) {
        this.source = source;
        this.expression = expression;
    }

    /**
     * Parses the trimmed source text; throws {@link IllegalArgumentException} when it is invalid.
     */
    public static RVP_OpticalConfidenceFormula compile(String source) {
        var formula = source.trim();
        if (formula.isEmpty() || formula.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("公式长度必须为 1 到 220 个字符");
        }

        var parser = new Parser(formula);
        // The top rule is a comparison, the lowest precedence, so a whole formula may itself be a
        // comparison that yields 1 or 0.
        var expression = parser.comparison();
        parser.reader.skipWhitespace();
        // Parsing stops at the first token no rule accepts, so leftovers such as the 'w' in 'v w'
        // are rejected here rather than ignored.
        if (parser.reader.canRead()) {
            throw parser.error("存在未识别的内容");
        }
        return new RVP_OpticalConfidenceFormula(formula, expression);
    }

    public String source() {
        return source;
    }

    public float score(float visibility, float size, float lighting) {
        // A factor at or below zero returns 0 without running the formula.
        if (visibility <= 0F || size <= 0F || lighting <= 0F) {
            return 0F;
        }

        var factors = new Factors(decimal(visibility), decimal(size), decimal(lighting));
        double result = expression.evaluate(factors);
        // The score is clamped to [0, 1]; non-finite results score zero.
        return Double.isFinite(result)
                ? (float) Math.min(1D, Math.max(0D, result))
                : 0F;
    }

    // Rounds a factor to seven decimal places.
    private static double decimal(float factor) {
        // Example: 0.1F widens to about 0.10000000149, which times 1e7 rounds to 1000000, giving
        // 0.1; a positive factor below 0.00000005 rounds to 0.
        return Math.round(factor * 10_000_000D) / 10_000_000D;
    }

    @FunctionalInterface
    private interface Expression {
        /**
         * Every node is a pure function of the Factors passed in: constants, variable reads and
         * arithmetic.
         */
        double evaluate(Factors factors);
    }

    /**
     * Holds the three rounded inputs; its methods supply the derived variables A, M, Q and B, and
     * median() is reused by the median() formula function on arbitrary values.
     */
    private record Factors(double visibility, double size, double lighting) {
        double weighted() {
            // The weights sum to 1.0, so the result lies between the smallest and the largest
            // factor; 0.8, 0.6, 0.4 gives 0.60.
            return 0.30 * visibility + 0.40 * size + 0.30 * lighting;
        }

        double minimum() {
            return Math.min(Math.min(visibility, size), lighting);
        }

        double median() {
            // The smaller of V and S is compared with L clipped to the larger of V and S, which
            // picks the middle value; for 0.8, 0.6, 0.4 this is max(0.6, min(0.8, 0.4)) = 0.6.
            return Math.max(
                    Math.min(visibility, size),
                    Math.min(Math.max(visibility, size), lighting)
            );
        }

        double capped() {
            // Weighted mean, capped by 2m - m^2 of the minimum factor.
            var minimum = minimum();
            // 2m - m^2 equals 1 - (1 - m)^2, which for m in [0, 1] is at least m; m = 0.25 caps B
            // at 0.4375.
            return Math.min(weighted(), 2D * minimum - minimum * minimum);
        }
    }

    private static Expression binary(Expression left, Expression right, DoubleBinaryOperator operator) {
        // The left operand is evaluated before the right each time the node runs.
        return factors -> operator.applyAsDouble(left.evaluate(factors), right.evaluate(factors));
    }

    private static Expression unary(Expression value, DoubleUnaryOperator operator) {
        return factors -> operator.applyAsDouble(value.evaluate(factors));
    }

    /**
     * Precedence rises from comparison through sum, product and signedPower to atom; every rule
     * consumes tokens through take, which skips whitespace first.
     */
    private static final class Parser {
        private final StringReader reader;

        /**
         * Current nesting of parentheses and function calls; enter raises it and each matching
         * close lowers it, bounding recursion.
         */
        private int depth;

        private Parser(String source) {
            this.reader = new StringReader(source);
        }

        // Comparisons are non-associative and yield 1 when true, 0 otherwise.
        private Expression comparison() {
            var left = sum();
            // Two-character operators are tried before '<' and '>' because take matches prefixes;
            // testing '<' first on 'v <= s' would leave '=' where a number is expected and fail.
            if (take("<=")) return binary(left, sum(), (a, b) -> a <= b ? 1D : 0D);
            if (take(">=")) return binary(left, sum(), (a, b) -> a >= b ? 1D : 0D);
            if (take("==")) return binary(left, sum(), (a, b) -> a == b ? 1D : 0D);
            if (take("!=")) return binary(left, sum(), (a, b) -> a != b ? 1D : 0D);
            if (take("<")) return binary(left, sum(), (a, b) -> a < b ? 1D : 0D);
            if (take(">")) return binary(left, sum(), (a, b) -> a > b ? 1D : 0D);
            // Only one operator is taken, so in 'a < b < c' the trailing '< c' is left for the
            // caller, which rejects it.
            return left;
        }

        private Expression sum() {
            var result = product();
            while (true) {
                // Each operator wraps the tree built so far, making the chain left-associative: 1
                // - 2 - 3 is (1 - 2) - 3 = -4.
                if (take("+")) result = binary(result, product(), (a, b) -> a + b);
                else if (take("-")) result = binary(result, product(), (a, b) -> a - b);
                else return result;
            }
        }

        private Expression product() {
            var result = signedPower();
            while (true) {
                // Division by zero yields an infinity or NaN instead of throwing; score turns a
                // non-finite final result into 0.
                if (take("*")) result = binary(result, signedPower(), (a, b) -> a * b);
                else if (take("/")) result = binary(result, signedPower(), (a, b) -> a / b);
                else return result;
            }
        }

        // Exponentiation binds tighter than unary minus, therefore -x^2 === -(x^2).
        // Its right side is recursive, so a^-b is accepted and a^b^c is right-associative.
        private Expression signedPower() {
            // A leading '+' is dropped and '-' adds a negation, so '--v' evaluates as -(-v).
            if (take("+")) return signedPower();
            if (take("-")) return unary(signedPower(), value -> -value);

            var value = atom();
            // Example: 2^3^2 is 2^(3^2) = 512, and 2^-1 is 0.5.
            return take("^") ? binary(value, signedPower(), Math::pow) : value;
        }

        private Expression atom() {
            if (take("(")) {
                enter();
                var value = comparison();
                expect(")");
                depth--;
                return value;
            }

            // The failed take("(") above has already skipped leading whitespace, which the letter
            // and digit scans rely on.
            if (reader.canRead() && Character.isLetter(reader.peek())) {
                int start = reader.getCursor();
                while (reader.canRead() && Character.isLetter(reader.peek())) reader.skip();
                // Names are letters only and case-insensitive, so 'Q' and 'q' both read the
                // median; a digit ends a name.
                var name = reader.getString().substring(start, reader.getCursor()).toLowerCase(Locale.ROOT);
                // A name followed by '(' is a function call, checked before the variable lookup,
                // and whitespace between the two is allowed.
                if (take("(")) return function(name);

                return switch (name) {
                    case "v" -> Factors::visibility;
                    case "s" -> Factors::size;
                    case "l" -> Factors::lighting;
                    case "a" -> Factors::weighted;
                    case "m" -> Factors::minimum;
                    case "q" -> Factors::median;
                    case "b" -> Factors::capped;
                    default -> throw error("未知变量 " + name);
                };
            }

            // Number syntax is optional digits, an optional '.' with digits and an optional
            // exponent; '.5' and '5.' both parse, while an empty match or a bare '1e' fails in
            // parseDouble.
            int start = reader.getCursor();
            readDigits();
            if (reader.canRead() && reader.peek() == '.') {
                reader.skip();
                readDigits();
            }
            if (reader.canRead() && (reader.peek() == 'e' || reader.peek() == 'E')) {
                reader.skip();
                if (reader.canRead() && (reader.peek() == '+' || reader.peek() == '-')) reader.skip();
                readDigits();
            }

            try {
                double constant = Double.parseDouble(reader.getString().substring(start, reader.getCursor()));
                // A constant such as 1e400 parses to infinity and is rejected, so every constant
                // node is finite.
                if (!Double.isFinite(constant)) {
                    throw error("数字超出范围");
                }
                // The constant is captured once and the node ignores its factors.
                return factors -> constant;
            } catch (NumberFormatException invalid) {
                throw error("需要数字、变量或括号");
            }
        }

        private void readDigits() {
            while (reader.canRead() && reader.peek() >= '0' && reader.peek() <= '9') reader.skip();
        }

        /**
         * Called after the name and '(' are consumed: abs and sqrt take one argument, min and max
         * two or three, if, clamp and median exactly three; an unknown name is reported only after
         * three arguments parse, so a shorter call first fails on a missing ','.
         */
        private Expression function(String name) {
            enter();
            var first = comparison();
            Expression result;

            if (name.equals("abs") || name.equals("sqrt")) {
                result = unary(first, name.equals("abs") ? Math::abs : Math::sqrt);
            } else {
                expect(",");
                var second = comparison();

                if (name.equals("min") || name.equals("max")) {
                    DoubleBinaryOperator operation = name.equals("min") ? Math::min : Math::max;
                    result = binary(first, second, operation);
                    if (take(",")) {
                        // min/max accept an optional third argument.
                        result = binary(result, comparison(), operation);
                    }
                } else {
                    expect(",");
                    var third = comparison();
                    result = switch (name) {
                        // Only a condition above zero counts as true, so comparison results 1 and
                        // 0 work directly and NaN selects the third argument; only the chosen
                        // branch is evaluated.
                        case "if" -> factors -> first.evaluate(factors) > 0D
                                ? second.evaluate(factors)
                                : third.evaluate(factors);
                        // clamp(x, lo, hi) is max(lo, min(hi, x)); clamp(0.7, 0, 0.5) = 0.5, and
                        // when lo exceeds hi the result is lo.
                        case "clamp" -> factors -> Math.max(
                                second.evaluate(factors),
                                Math.min(third.evaluate(factors), first.evaluate(factors))
                        );
                        case "median" -> factors -> {
                            // The three results are packed into a Factors only to reuse its
                            // median; median(3, 1, 2) = 2.
                            var vector = new Factors(
                                    first.evaluate(factors),
                                    second.evaluate(factors),
                                    third.evaluate(factors)
                            );
                            return vector.median();
                        };
                        default -> throw error("未知函数 " + name);
                    };
                }
            }

            expect(")");
            depth--;
            return result;
        }

        private void enter() {
            // Counts both '(' groups and function calls, so opening the 25th level fails.
            if (++depth > 24) {
                throw error("括号嵌套过深");
            }
        }

        private boolean take(String token) {
            reader.skipWhitespace();
            // On a match the cursor moves past the literal token; on no match it stays after the
            // skipped whitespace.
            if (!reader.getString().startsWith(token, reader.getCursor())) return false;
            reader.setCursor(reader.getCursor() + token.length());
            return true;
        }

        private void expect(String token) {
            if (!take(token)) {
                throw error("缺少 " + token);
            }
        }

        private IllegalArgumentException error(String message) {
            // The position is the cursor plus one, a one-based index into the trimmed formula.
            return new IllegalArgumentException("第 " + (reader.getCursor() + 1) + " 个字符附近" + message);
        }
    }
}

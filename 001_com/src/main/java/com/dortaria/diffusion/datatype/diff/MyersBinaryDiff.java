/*
 * Computes a byte-level edit script between two array ranges with Myers's bidirectional "middle
 * snake" search, and streams matches and inserts to an EditScript delegate through a coalescing
 * wrapper. For large inputs, the public diff picks a Quality from recent utilisation, and that
 * Quality sets the search limit. Execution strips the common prefix and suffix, then recursively
 * splits at the snake where the forward and reverse paths meet, and bails out to cheaper bounded
 * splits once the limit is passed. Storage keeps one reusable int vector for all searches of an
 * instance, which is why instances are handed out one per thread. Deletions are never sent
 * explicitly; they show up as left bytes skipped between matches. A false from the delegate,
 * exhausted storage or a stack overflow in the search turns the result into REPLACE.
 */
package com.dortaria.diffusion.datatype.diff;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of Eugene Myers's "An O(ND) Difference Algorithm and Its Variations" for determining an edit
 * script between two byte sequences, using the "middle snake" variation.
 * <p>
 * The search is bounded, and for large inputs the bound is reduced as the recent CPU utilisation of the diff
 * calculations rises.
 * </p>
 */
@NotThreadSafe
public final class MyersBinaryDiff implements BinaryDiff {
    private static final Logger LOG = I18nLogger.getLogger(MyersBinaryDiff.class);

    /**
     * Search limit passed to Quality.limit. It is read from the first property, falling back to
     * the second property and then to 10000. For HIGHEST it is the d at which middleSnake starts
     * to bail out.
     */
    private static final int INITIAL_LIMIT = Integer.getInteger(
            "diffusion.binarydiff.initialLimit",
            Integer.getInteger("diffusion.binarydiff.bailoutfactor", 10000));

    /**
     * Ascending thresholds that qualityForUtilisation uses to step quality down from HIGHEST to
     * LOWEST. They are on the scale that the log converts to a percentage with 100 * utilisation /
     * 255.
     */
    private static final int THRESHOLD_1 = Integer.getInteger(
            "diffusion.binarydiff.utilization_threshold_1",
            128); // 50%

    private static final int THRESHOLD_2 = Integer.getInteger(
            "diffusion.binarydiff.utilization_threshold_2",
            166); // 65%

    private static final int THRESHOLD_3 = Integer.getInteger(
            "diffusion.binarydiff.utilization_threshold_3",
            204); // 80%

    private static final int THRESHOLD_4 = Integer.getInteger(
            "diffusion.binarydiff.utilization_threshold_4",
            243); // 95%

    /**
     * Number of consecutive calls one quality step away from the last logged quality that are
     * needed before such a minor change is logged.
     */
    private static final int MINOR_QUALITY_CHANGE_REPORT_THRESHOLD = Integer.getInteger(
            "diffusion.binarydiff.minor_quality_change_report_threshold",
            5);

    /**
     * Side of the square size below which no monitoring happens. The default threshold for n * m
     * is 1024 * 1024 = 1,048,576, so two 1000-byte inputs (1,000,000) always run at HIGHEST.
     */
    private static final int QUALITY_DEGRADATION_SIZE = Integer.getInteger(
            "diffusion.binarydiff.utilization_input_size",
            1024);

    /**
     * One instance per thread, because an instance holds mutable storage, history and reporting
     * state.
     */
    private static final FastThreadLocal<MyersBinaryDiff> THREAD_LOCAL =
            FastThreadLocal.withInitial(MyersBinaryDiff::new);

    public static MyersBinaryDiff threadLocal() {
        return THREAD_LOCAL.get();
    }

    /**
     * Records the activity of large diffs between start and stop calls, and supplies the
     * utilisation that selects the quality.
     */
    private final ActivityHistory history = new ActivityHistory(16, 1024L);

    /**
     * Shared by every Execution and every nested middleSnake call of this instance; each search
     * reinitialises it.
     */
    private final Storage storage;

    private final int initialLimit;

    /**
     * Quality last logged, and the count of minor changes suppressed since then; only
     * reportQualityChanges uses these two fields.
     */
    private Quality lastReportedQuality = Quality.HIGHEST;

    private int suppressedQualityReports = 0;

    /**
     * Compared with n * m as a long. Below it the diff runs at HIGHEST without touching the
     * history.
     */
    private final long qualityDegradationThreshold;

    MyersBinaryDiff() {
        this(Integer.MAX_VALUE, INITIAL_LIMIT, QUALITY_DEGRADATION_SIZE * QUALITY_DEGRADATION_SIZE);
    }

    /**
     * maximumStorage caps the int vector, and with it the largest d a middle-snake search can
     * reach.
     */
    public MyersBinaryDiff(int maximumStorage, int initialLimit, long qualityDegradationThreshold) {
        this.storage = new Storage(maximumStorage);
        this.initialLimit = initialLimit;
        this.qualityDegradationThreshold = qualityDegradationThreshold;
    }

    @Override
    public Result diff(
        final byte[] left,
        final int aoff,
        final int n,
        final byte[] right,
        final int boff,
        final int m,
        final EditScript delegate) {
        // The long cast keeps n * m from overflowing: two 100,000-byte inputs give 10^10, which
        // would wrap as an int.
        if ((long) n * m < qualityDegradationThreshold) {
            return diff(left, aoff, n, right, boff, m, delegate, Quality.HIGHEST);
        } else {
            // Only diffs at or above the threshold are recorded in the history. stop runs in
            // finally, so an exception still ends the recorded activity.
            history.start();
            try {
                int utilisation = history.utilisation();
                Quality quality = qualityForUtilisation(utilisation);
                reportQualityChanges(utilisation, quality);
                return diff(left, aoff, n, right, boff, m, delegate, quality);
            } finally {
                history.stop();
            }
        }
    }

    /**
     * Ordinals run from HIGHEST (0) to LOWEST (4), so a positive difference means lower quality. A
     * jump of two or more levels is logged at once. A one-level change only increments the
     * counter, because lastReportedQuality stays put until a log happens. For example, five
     * successive large diffs at HIGH after a logged HIGHEST give four silent calls and a log on
     * the fifth. A return to the logged quality adds nothing to the counter. When info logging is
     * off, no state changes at all.
     */
    private void reportQualityChanges(int utilisation, Quality quality) {
        if (LOG.isInfoEnabled()) {
            int qualityDifference = quality.ordinal() - lastReportedQuality.ordinal();

            // No change in quality
            if (qualityDifference == 0) {
                return;
            }

            // A minor change in quality is not reported until a number of minor changes have been suppressed
            if (qualityDifference == 1 || qualityDifference == -1) {
                suppressedQualityReports += 1;
                if (suppressedQualityReports < MINOR_QUALITY_CHANGE_REPORT_THRESHOLD) {
                    return;
                }
            }

            LOG.info(
                "BINARY_DIFF_CPU_MONITORING",
                qualityDifference < 0 ? "Increasing" : "Reducing",
                lastReportedQuality,
                quality,
                100 * utilisation / 0xff); // 255
            // The counter is reset only here, so suppressed minor changes build up across calls
            // until one is reported.
            lastReportedQuality = quality;
            suppressedQualityReports = 0;
        }
    }

    /**
     * Diff at a fixed quality. LOWEST skips the search entirely: it matches the common prefix and
     * suffix and replaces the middle. Every other quality runs the bounded Myers search with the
     * limit from Quality.limit.
     */
    Result diff(
        final byte[] left,
        final int aoff,
        final int n,
        final byte[] right,
        final int boff,
        final int m,
        final EditScript delegate,
        final Quality quality) {
        // Bounds are checked before anything reaches the delegate, so a bad range throws instead
        // of producing a partial script.
        checkBounds(left, aoff, n);
        checkBounds(right, boff, m);

        // If the calculation fails, the result is a full replacement
        final CoallescingScript editScript = new CoallescingScript(delegate, aoff, boff);
        // All indexes the Execution passes to the script are absolute. CoallescingScript subtracts
        // aoff and boff, so the delegate sees positions relative to each range.
        final Execution execution = new Execution(
            storage,
            quality.limit(initialLimit, n, m),
            left,
            right,
            editScript);

        boolean result;
        if (quality == Quality.LOWEST) {
            result = execution.trimPrefixAndSuffix(aoff, n, boff, m);
        } else {
            result = execution.diff(aoff, n, boff, m);
        }
        // close itself reports NO_CHANGE or REPLACE when the whole script is a single match or a
        // single insert. Otherwise it returns SUCCESS unless the final flush or the delegate's
        // close fails.
        return result ? editScript.close(n, m) : Result.REPLACE;
    }

    /**
     * The sum check also catches int overflow: offset 10 with length Integer.MAX_VALUE wraps
     * negative and is rejected.
     */
    private static void checkBounds(final byte[] array, final int offset, final int length) {
        if (offset < 0) {
            throw new ArrayIndexOutOfBoundsException("offset " + offset + " < 0");
        }
        if (length < 0) {
            throw new ArrayIndexOutOfBoundsException("length " + length + " < 0");
        }
        if ((offset + length) > array.length || (offset + length) < 0) {
            throw new ArrayIndexOutOfBoundsException("offset " + offset + " + " + length + " > " + array.length);
        }
    }

    /**
     * One search over a single pair of arrays. Every boolean method returns false as soon as the
     * script or storage fails, which short-circuits the && chains back up to the caller.
     */
    private static class Execution {
        private final Storage storage;

        /**
         * Limit given to each fresh subproblem. middleSnake lowers only its own copy, and
         * recursive halves start again from this value.
         */
        private final int executionLimit;

        private final byte[] left;

        private final byte[] right;

        private final CoallescingScript script;

        Execution(
            final Storage storage,
            final int executionLimit,
            final byte[] left,
            final byte[] right,
            final CoallescingScript script) {
            this.storage = storage;
            this.executionLimit = executionLimit;
            this.left = left;
            this.right = right;
            this.script = script;
        }

        /**
         * Recursion depth grows with the number of splits, so a StackOverflowError is caught and
         * logged here, and the caller falls back to REPLACE.
         */
        boolean diff(final int aoff, final int n, final int boff, final int m) {
            try {
                return diff(aoff, n, boff, m, executionLimit);
            } catch (StackOverflowError e) {
                LOG.warn("BINARY_DIFF_FAILURE", left.length, right.length, executionLimit, e);
                return false;
            }
        }

        /**
         * Linear-time path with no search. For example, left "abXYcd" against right "abZcd" gives
         * s=2, u=4 and v=3. Right [2,3) is inserted, left [2,4) is skipped as deleted, and left
         * [4,6) is matched as the suffix.
         */
        boolean trimPrefixAndSuffix(
                final int aoff,
                final int n,
                final int boff,
                final int m) {
            final int s = afterCommonPrefix(aoff, n, boff, m);

            // Any common prefix is a match
            boolean firstOp = script.match(aoff, s);
            // Nothing is pending yet, so this first match cannot reach the delegate and cannot
            // fail.
            assert firstOp;

            // If u<n then the suffix of the original is not empty, if v<m then the suffix
            // of the modified is not empty. The differing middle section is replaced without searching.
            final int u = beforeCommonSuffix(aoff, n, boff, m, s);
            final int v = u + m - n;

            boolean r;
            // When s == u the left middle is empty, so the right middle is a pure insertion. When
            // s == v the right middle is empty; the delete then only flushes the prefix match, so
            // the suffix match is not merged across the skipped left bytes.
            if (s == u) {
                r = script.insert(boff + s, v - s);
            } else if (s == v) {
                r = script.delete();
            } else {
                r = noDiff(boff + s, v - s);
            }
            return r && script.match(aoff + u, n - u);
        }

        private boolean diff(final int aoff, final int n, final int boff, final int m, final int limit) {
            final int s = afterCommonPrefix(aoff, n, boff, m);
            boolean firstOp = script.match(aoff, s);
            return firstOp && diffNoPrefix(aoff, n, boff, m, s, limit);
        }

        /**
         * Length of the common prefix, at most min(n, m).
         */
        private int afterCommonPrefix(final int aoff, final int n, final int boff, final int m) {
            final int end = Math.min(n, m);
            int p = 0;
            while (p < end && left[aoff + p] == right[boff + p]) {
                ++p;
            }
            return p;
        }

        /**
         * Returns the left-relative index u where the common suffix starts, comparing the ranges
         * aligned at their ends: right index = left index - (n - m). The scan stops at s + max(0,
         * n - m), so the suffix never reaches back into the matched prefix of either range. For
         * example, n=5, m=3 and s=1 stop at u=3, which is right index 1 = s.
         */
        private int beforeCommonSuffix(
                final int aoff,
                final int n,
                final int boff,
                final int m,
                final int s) {
            final int delta = n - m;
            final int end = Math.max(0, delta) + s;
            final int bbase = boff - delta;
            int u = n - 1;
            while (u >= end && left[aoff + u] == right[bbase + u]) {
                --u;
            }
            return u + 1;
        }

        /**
         * For a range whose prefix of length s is already matched, this strips the common suffix,
         * emits the middle, then matches the suffix. Unlike diffNoSuffix, it never matches a
         * prefix itself.
         */
        private boolean diffNoPrefix(
                final int aoff,
                final int n,
                final int boff,
                final int m,
                final int s,
                final int limit) {
            // If u<n then the suffix of the original is not empty, if v<m then
            // the suffix of the modified is not empty. Skip the operations if there is not need
            final int u = beforeCommonSuffix(aoff, n, boff, m, s);
            final int v = u + m - n;
            boolean r;
            // When both middles are empty (s == u == v), this branch runs with a zero-length
            // insert, which the script drops.
            if (s == u) {
                r = script.insert(boff + s, v - s);
            } else if (s == v) {
                r = script.delete();
            } else {
                assert left[aoff + s] != right[boff + s];
                assert left[aoff + u - 1] != right[boff + v - 1];
                r = middleSnake(aoff + s, u - s, boff + s, v - s, limit);
            }
            return r && script.match(aoff + u, n - u);
        }

        /**
         * Mirror of diffNoPrefix for the right half of a split. It matches the common prefix but
         * never emits a suffix match, so the end of the range is left to the enclosing caller's
         * suffix match.
         */
        private boolean diffNoSuffix(final int aoff, final int n, final int boff, final int m, final int limit) {
            final int p = afterCommonPrefix(aoff, n, boff, m);
            if (!script.match(aoff, p)) {
                return false;
            }
            if (p == n) {
                return script.insert(boff + p, m - p);
            } else if (p == m) {
                return script.delete();
            } else {
                assert left[aoff + p] != right[boff + p];
                assert left[aoff + n - 1] != right[boff + m - 1];
                return middleSnake(aoff + p, n - p, boff + p, m - p, limit);
            }
        }

        /**
         * Bidirectional search in which forward diagonal k means y = x + k, and reverse index k
         * means real diagonal k - (n - m). Each round d extends every forward path and then every
         * reverse path by one edit. Where they meet, the snake splits the problem, and both halves
         * recurse with the full execution limit. Past the limit it bails out to a cheaper split;
         * if storage cannot grow, it returns false. The vector is only read before a recursive
         * call, because nested calls reinitialise the shared storage.
         */
        private boolean middleSnake(final int aoff, final int n, final int boff, final int m, final int limit) {
            final int delta = n - m;
            // With odd n - m the paths can meet only during the forward pass; with even n - m only
            // during the reverse pass. That is why the overlap check sits in a different loop in
            // each branch.
            final boolean odd = (delta & 1) == 1;
            int[] vec = storage.initialise(1);
            // The forward path starts at x=0 on diagonal 0. The reverse path starts at x=n on its
            // index 0, which is real diagonal m - n, the end corner.
            forwardSet(vec, 0, 0);
            reverseSet(vec, 0, n);
            int d = 1;
            int l = limit;
            do {
                // corner keeps the diagonals inside the grid. With m=3 and d=5, cornerM is 2*3-5 =
                // 1, so forward diagonals stop at k=1 instead of 5. The reflected value keeps the
                // parity of d, so stepping k by 2 still lands on reachable diagonals.
                final int cornerN = corner(d, n);
                final int cornerM = corner(d, m);
                int k;
                if (odd) {
                    // Forward search, checking for overlap with the reverse paths
                    for (k = -cornerN; k <= cornerM; k += 2) {
                        final int x = forwardGetNext(vec, k);
                        final int y = x + k;
                        // Slides along the snake from (x, y); u is the x at its end.
                        final int u = x + afterCommonPrefix(aoff + x, n - x, boff + x + k, m - k - x);
                        final int kd = k + delta;
                        // Reverse paths have taken only d-1 steps, so only indexes with |kd| < d
                        // hold values. u >= the reverse x means the forward snake has reached or
                        // passed where the reverse path already is.
                        if (Math.abs(kd) < d) {
                            if (u >= reverseGet(vec, kd)) {
                                assertDividedAndConquered(n, m, k, x, u);
                                // The left part ends at the snake start (x, y), the snake [x, u)
                                // is matched, and the right part starts at the snake end (u, u +
                                // k).
                                return diffNoPrefix(aoff, x, boff, y, 0, executionLimit)
                                    && script.match(aoff + x, u - x)
                                    && diffNoSuffix(aoff + u, n - u, boff + u + k, m - u - k, executionLimit);
                            }
                        }
                        forwardSet(vec, k, u);
                    }

                    // Reverse edit distance search
                    for (k = -cornerM; k <= cornerN; k += 2) {
                        final int u = reverseGetNext(vec, k);
                        // Reverse snake: slides back from x=u on real diagonal k - delta and
                        // stores the smallest x reached.
                        reverseSet(vec, k, beforeCommonSuffix(aoff, u, boff, k - delta + u, 0));
                    }
                } else {
                    // Forward search
                    for (k = -cornerN; k <= cornerM; k += 2) {
                        final int x = forwardGetNext(vec, k);
                        forwardSet(vec, k, x + afterCommonPrefix(aoff + x, n - x, boff + x + k, m - k - x));
                    }
                    // Reverse search, checking for overlap with the forward paths
                    for (k = -cornerM; k <= cornerN; k += 2) {
                        final int u = reverseGetNext(vec, k);
                        final int kd = k + m - n;
                        final int x = beforeCommonSuffix(aoff, u, boff, kd + u, 0);
                        // Forward paths have taken d full steps by now, so |kd| <= d is allowed
                        // here.
                        if (Math.abs(kd) <= d && x <= forwardGet(vec, kd)) {
                            // forward path and reverse path will cross in this snake
                            assertDividedAndConquered(n, m, kd, x, u);
                            return diffNoPrefix(aoff, x, boff, x + kd, 0, executionLimit)
                                    && script.match(aoff + x, u - x)
                                    && diffNoSuffix(aoff + u, n - u, boff + u + kd, m - u - kd, executionLimit);
                        }
                        reverseSet(vec, k, x);
                    }
                }

                // Every 64th round, if slowProgress holds, the local limit drops by 48 so the
                // bailout comes sooner. In such a round the d > l test is skipped and runs on the
                // next round.
                if ((d & 0x3f) == 0 && slowProgress(vec, n, m, cornerN, cornerM, d)) {
                    l -= 48;
                } else if (d > l) {
                    return bail(vec, aoff, n, boff, m, cornerN, cornerM, l);
                }
                ++d;
                assert d <= ((long) n + m) / 2L + 1L;
                // extend keeps values already written and resets the new entries. null means
                // maximumD was exceeded, and the search returns false.
                vec = storage.extend(d);
            } while (vec != null);
            return false;
        }

        @SuppressWarnings("checkstyle:AvoidInlineConditionals")
        private static void assertDividedAndConquered(int n, int m, int k, final int x, final int u) {
            assert x < n || (x + k) < m;
            assert u > 0 || (u + k) > 0;
        }

        /**
         * Progress is the edit-graph distance covered: forward x + y plus the reverse distance (n
         * + m) - (x + y), each at its best point. At d=64 the bar is 64 times the approximate
         * square root of 64, about 512.
         */
        private static boolean slowProgress(
                final int[] vec,
                final int n,
                final int m,
                final int cornerN,
                final int cornerM,
                final int d) {
            long xyforward = bestForward(vec, n, m, cornerN, cornerM);
            long xyreverse = bestReverse(vec, n, m, cornerN, cornerM);
            int fbest = x(xyforward) + y(xyforward);
            int rbest = (n + m) - x(xyreverse) - y(xyreverse);
            int progress = fbest + rbest;
            // Progress is slow if it falls below roughly d * sqrt(d)
            return progress < DiffusionMath.approximateSquareRoot(d) * d;
        }

        /**
         * Point reached by a forward path with the largest x + y, clamped into the grid by x <= n
         * and y <= m. It starts from (0, 0) and is returned packed by intsToLong.
         */
        private static long bestForward(
                final int[] vec,
                final int n,
                final int m,
                final int cornerN,
                final int cornerM) {
            int xforward = 0;
            int yforward = 0;
            for (int k = -cornerN; k <= cornerM; k += 2) {
                int x = Math.min(Math.min(forwardGet(vec, k), n), m - k);
                int y = x + k;
                if ((x + y) > (xforward + yforward)) {
                    xforward = x;
                    yforward = y;
                }
            }
            return intsToLong(xforward, yforward);
        }

        /**
         * Reverse counterpart: the smallest x + y among the reverse paths, starting from (n, m).
         * Clamping x to -kd keeps y = x + kd at or above 0.
         */
        private static long bestReverse(
                final int[] vec,
                final int n,
                final int m,
                final int cornerN,
                final int cornerM) {
            int xreverse = n;
            int yreverse = m;
            for (int k = -cornerM; k <= cornerN; k += 2) {
                int kd = k - (n - m);
                int x = Math.max(Math.max(reverseGet(vec, k), 0), -kd);
                int y = x + kd;
                if ((x + y) < (xreverse + yreverse)) {
                    xreverse = x;
                    yreverse = y;
                }
            }
            return intsToLong(xreverse, yreverse);
        }

        /**
         * Runs once d passes the limit, and reads the vector before any recursion. Example with n
         * = m = 500, forward best (100, 90) and reverse best (300, 310): [0,100)x[0,90) is diffed
         * normally, the gap [100,300)x[90,310) goes to boundedDiff with the reduced limit, and the
         * rest goes to diffNoSuffix.
         */
        @SuppressWarnings("checkstyle:AvoidInlineConditionals")
        private boolean bail(
                final int [] vec,
                final int aoff,
                final int n,
                final int boff,
                final int m,
                final int cornerN,
                final int cornerM,
                final int limit) {
            // Take the furthest points reached by the forward and reverse paths. If they have not crossed, diff the
            // section between them with a bounded search; otherwise split the diff at the point of better progress.
            long xyforward = bestForward(vec, n, m, cornerN, cornerM);
            int xforward = x(xyforward);
            int yforward = y(xyforward);
            long xyreverse = bestReverse(vec, n, m, cornerN, cornerM);
            int xreverse = x(xyreverse);
            int yreverse = y(xyreverse);
            if (xforward < xreverse && yforward < yreverse) {
                return diffNoPrefix(aoff, xforward, boff, yforward, 0, executionLimit)
                    && boundedDiff(
                            aoff + xforward,
                            xreverse - xforward,
                            boff + yforward,
                            yreverse - yforward,
                            n,
                            m,
                            limit)
                    && diffNoSuffix(aoff + xreverse, n - xreverse, boff + yreverse, m - yreverse, executionLimit);
            } else {
                final int x, y;
                // Compares the distance covered from each end. With crossed points, forward (350,
                // 340) and reverse (300, 310) in a 500 x 500 grid, forward covers 690 and reverse
                // 390, so the split uses the forward point.
                if (n + m - xreverse - yreverse > xforward + yforward) {
                    // Reverse progression better than forward
                    x = xreverse;
                    y = yreverse;
                } else {
                    // Let forward be the default
                    x = xforward;
                    y = yforward;
                }
                return boundedSplitDiff(aoff, x, n, boff, y, m, limit);
            }
        }

        /**
         * Splits at (n1, m1). If that point lies on the first or last row or column of the shorter
         * side, and within an eighth of either end of the longer side, one half would be almost
         * the whole problem. In that case it splits at the middle of the longer side with half the
         * limit. Example: n2=1000, m2=100, point (50, 0): 8*50 = 400 is not > 1000, so the split
         * moves to (500, 0).
         */
        private boolean boundedSplitDiff(
                final int aoff,
                final int n1,
                final int n2,
                final int boff,
                final int m1,
                final int m2,
                final int limit) {
            if (n2 > m2) {
                if ((m1 == 0 || m1 == m2)
                        && !atLeastAnEighth(n1, n2)) {
                    return splitDiff(aoff, n2 / 2, n2, boff, m1, m2, limit / 2);
                }
            } else {
                if ((n1 == 0 || n1 == n2)
                        && !atLeastAnEighth(m1, m2)) {
                    return splitDiff(aoff, n1, n2, boff, m2 / 2, m2, limit / 2);
                }
            }
            return splitDiff(aoff, n1, n2, boff, m1, m2);
        }

        /**
         * True when x lies more than an eighth of y from both 0 and y; e.g. x=200 and y=1000 give
         * 1600 > 1000. The long multiply avoids overflow.
         */
        private static boolean atLeastAnEighth(int x, int y) {
            return 8L * Math.min(x, y - x) > y;
        }

        /**
         * Diffs the gap between forward and reverse points that have not met. Gaps with a side
         * under 8, and very large gaps, are not searched. With the limit spent (<= 0), the outer
         * quarters of the right gap are inserted and only the middle halves are diffed. With limit
         * left, the gap is split at its midpoints with half the limit each. Any other gap gets a
         * middle-snake search with a limit of at least 8.
         */
        private boolean boundedDiff(
                final int aoff,
                final int n,
                final int boff,
                final int m,
                final int totalN,
                final int totalM,
                final int limit) {
            if (Math.min(n, m) < 8 || largeSpace(n, m, totalN, totalM)) {
                if (limit <= 0) {
                    // Example n=100, m=40: right [0,10) and [30,40) are inserted, and left [25,75)
                    // is diffed against right [10,30). The outer quarters of left are never
                    // matched, so they count as deleted.
                    final int n0 = n / 4;
                    final int n1 = n0 + n / 2;
                    final int m0 = m / 4;
                    final int m1 = m0 + m / 2;
                    return noDiff(boff, m0)
                        && diff(aoff + n0, n1 - n0, boff + m0, m1 - m0, limit / 2)
                        && noDiff(boff + m1, m - m1);
                } else {
                    return splitDiff(aoff, n / 2, n, boff, m / 2, m, limit / 2);
                }
            } else {
                return middleSnake(aoff, n, boff, m, Math.max(8, limit));
            }
        }

        /**
         * Whether the space to be compared is at least 16M entries plus half of the total space.
         */
        private static boolean largeSpace(int n, int m, int totalN, int totalM) {
            final long nm = n * (long) m;
            final long totalSpace = totalN * (long) totalM;
            // For example, totals of 8000 x 8000 = 64,000,000 give a bar of 16,777,216 +
            // 32,000,000 = 48,777,216, which a 7500 x 7000 gap (52,500,000) meets.
            final long threshold = 16 * 1024 * 1024 + totalSpace / 2;
            return nm >= threshold;
        }

        /**
         * Splits at (n1, m1) and gives both halves the full execution limit. The seven-argument
         * overload below passes a limit chosen by the caller instead.
         */
        private boolean splitDiff(
                final int aoff,
                final int n1,
                final int n2,
                final int boff,
                final int m1,
                final int m2) {
            return diffNoPrefix(aoff, n1, boff, m1, 0, executionLimit)
                && diffNoSuffix(aoff + n1, n2 - n1, boff + m1, m2 - m1, executionLimit);
        }

        private boolean splitDiff(
                final int aoff,
                final int n1,
                final int n2,
                final int boff,
                final int m1,
                final int m2,
                final int limit) {
            return diffNoPrefix(aoff, n1, boff, m1, 0, limit)
                && diffNoSuffix(aoff + n1, n2 - n1, boff + m1, m2 - m1, limit);
        }

        /**
         * Replacement: all m right bytes are inserted, and the region's left bytes are simply
         * never matched. The delete has an effect only when m is 0, when it flushes a pending
         * match so the next match is not merged across the skipped left bytes.
         */
        private boolean noDiff(final int boff, final int m) {
            return script.insert(boff, m) && script.delete();
        }

        /**
         * Get the index of the forward entry for diagonal <code>k</code>. Non-negative diagonals map to
         * <code>4k</code> and negative diagonals to <code>-4k - 1</code>; the reverse entry is two further on.
         */
        private static int forwardKey(final int k) {
            // Example: k=0→0, k=1→4, k=-1→3, k=2→8, k=-2→7, and index 1 is unused. Storage.fill
            // relies on this layout, which from index 3 holds two forward and then two reverse
            // entries for each |k|.
            return (k < 0 ? -4 * k - 1 : 4 * k);
        }

        private static int forwardGet(final int [] vec, final int k) {
            return vec[forwardKey(k)];
        }

        private static void forwardSet(final int [] vec, final int k, final int i) {
            vec[forwardKey(k)] = i;
        }

        /**
         * Best x on diagonal k after one more edit. Coming from k+1 deletes a left byte (x+1);
         * coming from k-1 inserts a right byte (x unchanged). The one that reaches further wins,
         * with ties going to k+1, and unreached neighbours read -1 and lose.
         */
        private static int forwardGetNext(final int [] vec, final int k) {
            int left = forwardGet(vec, k + 1);
            int right = forwardGet(vec, k - 1);
            if (left < right) {
                return right;
            }
            return left + 1;
        }

        private static int reverseKey(final int k) {
            return forwardKey(k) + 2;
        }

        private static int reverseGet(final int [] vec, final int k) {
            return vec[reverseKey(k)];
        }

        private static void reverseSet(final int [] vec, final int k, final int i) {
            vec[reverseKey(k)] = i;
        }

        /**
         * Reverse counterpart, which prefers the smaller x. It comes from k+1 keeping x, which
         * undoes an insert, or from k-1 with x-1, which undoes a delete. Ties go to k-1, and
         * unreached neighbours hold Integer.MAX_VALUE.
         */
        private static int reverseGetNext(final int [] vec, final int k) {
            int left = reverseGet(vec, k + 1);
            int right = reverseGet(vec, k - 1);
            if (left < right) {
                return left;
            }
            return right - 1;
        }

        private static int corner(final int d, final int m) {
            if (d <= m) {
                return d;
            }
            return 2 * m - d;
        }

        /**
         * Packs x into the low 32 bits and y into the high 32 bits. The round trip is exact when x
         * is non-negative; a negative x would borrow from y.
         */
        private static long intsToLong(final int x, final int y) {
            return x + ((long) y << 32);
        }

        private static int x(final long xy) {
            return (int) xy;
        }

        private static int y(final long xy) {
            return (int) (xy >> 32);
        }
    }


    /**
     * A single growable int vector reused by every middle-snake search of one MyersBinaryDiff,
     * laid out as forwardKey and reverseKey describe.
     */
    private static final class Storage {
        private final int maximum;

        /**
         * Largest d that extend accepts: three leading entries, then four per diagonal. For
         * example, a maximum of 1003 gives 250.
         */
        private final int maximumD;

        /**
         * High-water mark. Entries below it belong to diagonals already in use; entries from it on
         * are reset by the next fill.
         */
        private int used;

        private int[] vector;

        Storage(final int maximum) {
            vector = new int[7 + 3 + 4 + 1];
            this.maximum = maximum;
            this.maximumD = (maximum - 3) / 4;
        }

        /**
         * Resets four-entry groups from start through used + 3: forward entries to -1 and reverse
         * entries to Integer.MAX_VALUE. That way, neighbours not yet reached lose in
         * forwardGetNext and reverseGetNext.
         */
        private void fill(final int start, final int[] result) {
            for (int i = start; i < used + 4; i += 4) {
                result[i + 0] = -1;
                result[i + 1] = -1;
                result[i + 2] = Integer.MAX_VALUE;
                result[i + 3] = Integer.MAX_VALUE;
            }
        }

        /**
         * Sets used for d, and grows the vector to twice used when it has fewer than used + 4
         * entries. copyOf keeps the existing values, which extend depends on.
         */
        private int[] ensure(final int d) {
            used = 4 * (d + 1) + 3;
            int[] o = vector;
            if (o.length >= used + 4) {
                return o;
            } else {
                int[] newlength = Arrays.copyOf(o, used << 1);
                vector = newlength;
                return newlength;
            }
        }

        /**
         * Resets everything from index 3, discarding any earlier search's state. Indexes 0 and 2
         * are then set by middleSnake itself.
         */
        int[] initialise(final int d) {
            int[] result = ensure(d);
            fill(3, result);
            return result;
        }

        /**
         * Resets only the entries past the previous used, so the values written in rounds up to
         * d-1 survive.
         */
        int[] extend(final int d) {
            if (d > maximumD) {
                LOG.info("BINARY_DIFF_INSUFFICIENT_STORAGE", maximum);
                return null;
            }
            int o = used;
            int[] result = ensure(d);
            fill(o, result);
            return result;
        }
    }

    /**
     * Decorating implementation of an edit script that combines successive instructions of the same type. The basic
     * algorithm produces adjacent operations of the same type, and this script detects and combines them before
     * passing them to the delegate, with offsets relative to the start of each input.
     */
    @NotThreadSafe
    private static final class CoallescingScript {
        private final EditScript delegate;

        private final int aOffset;

        private final int bOffset;

        /**
         * At most one operation is held back. It goes to the delegate only when an operation of
         * another type arrives, when delete runs while it is a match, or when close runs.
         */
        private Op pendingOp = Op.NOOP;

        private int pendingStart;

        private int pendingLength;

        /**
         * Stays true while only NOOP has been flushed, which lets close recognise a script made of
         * a single operation.
         */
        private boolean neverFlushed = true;

        CoallescingScript(EditScript delegate, int aOffset, int bOffset) {
            this.delegate = delegate;
            this.aOffset = aOffset;
            this.bOffset = bOffset;
        }

        /**
         * Coalescing adds lengths without checking starts, so successive inserts must cover
         * adjacent right bytes.
         */
        boolean insert(int bStart, int length) {
            return process(Op.INSERT, bStart - bOffset, length);
        }

        /**
         * Matches are also merged by length alone, so a gap in left must be marked by delete
         * before the next match.
         */
        boolean match(int aStart, int length) {
            return process(Op.MATCH, aStart - aOffset, length);
        }

        /**
         * With an insert pending, this does nothing, because the next match flushes that insert
         * anyway. Otherwise it flushes the pending match, so the next match starts a new entry.
         */
        boolean delete() {
            if (pendingOp == Op.INSERT) {
                return true;
            }
            boolean r = flushPending();
            pendingOp = Op.NOOP;
            return r;
        }

        /**
         * Worked case: two empty ranges leave nothing pending (NOOP, start 0, length 0). Length 0
         * equals aLength 0, so the result is NO_CHANGE.
         */
        Result close(int aLength, int bLength) {
            // If nothing has been flushed, a single pending insert is a REPLACE
            // and a single match of the whole input is NO_CHANGE
            if (neverFlushed) {
                if (pendingOp == Op.INSERT) {
                    assert pendingStart == 0 && pendingLength == bLength : pendingLength;
                    return Result.REPLACE;
                }
                if (pendingStart == 0 && pendingLength == aLength) {
                    return Result.NO_CHANGE;
                }
            }
            return flushPending() && delegate.close() ? Result.SUCCESS : Result.REPLACE;
        }

        private boolean flushPending() {
            // Cleared by the first flush of an INSERT or MATCH.
            this.neverFlushed &= pendingOp == Op.NOOP;
            return pendingOp.flush(delegate, pendingStart, pendingLength);
        }

        @SuppressWarnings("checkstyle:ReturnCount")
        private boolean process(final Op op, final int start, final int length) {
            // Zero-length operations are dropped, so they neither flush nor split a pending run.
            if (length > 0) {
                if (pendingOp != op) {
                    if (!flushPending()) {
                        return false;
                    }
                    pendingOp = op;
                    pendingStart = start;
                    pendingLength = length;
                } else {
                    pendingLength += length;
                }
            }
            return true;
        }
    }

    private enum Op {
        INSERT {
            @Override
            boolean flush(EditScript delegate, int pendingStart, int pending) {
                return delegate.insert(pendingStart, pending);
            }
        },
        MATCH {
            @Override
            boolean flush(EditScript delegate, int pendingStart, int pending) {
                return delegate.match(pendingStart, pending);
            }
        },
        /**
         * Marks that nothing is pending; flushing it touches no delegate and succeeds.
         */
        NOOP;

        @SuppressWarnings("unused")
        boolean flush(EditScript delegate, int pendingStart, int pending) {
            return true;
        }
    }

    /**
     * The quality of a search, chosen according to the recent CPU utilisation. Each quality determines the limit
     * used for the search.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    enum Quality {
        HIGHEST {
            @Override
            int limit(int limit, int n, int m) {
                return limit;
            }
        },
        HIGH {
            @Override
            int limit(int limit, int n, int m) {
                // Example with limit 10000, n=5000 and m=3000: max(3000 >> 2, 64) = 750.
                return Math.max(Math.min(limit, Math.min(n, m)) >> 2, 64);
            }
        },
        MODERATE {
            @Override
            int limit(int limit, int n, int m) {
                // A quarter of HIGH, so it can drop below 64: 750 gives 187, and 64 gives 16.
                return HIGH.limit(limit, n, m) >> 2;
            }
        },
        LOW {
            @Override
            int limit(int limit, int n, int m) {
                // A limit of 1 makes middleSnake bail out at d=2.
                return 1;
            }
        },
        LOWEST {
            @Override
            int limit(int l, int n, int m) {
                // Never reaches the search, because LOWEST takes the trimPrefixAndSuffix path
                // instead.
                return -1;
            }
        };

        abstract int limit(int defaultLimit, int n, int m);
    }

    /**
     * Returns the quality for the first threshold the utilisation falls below. With default
     * properties, 170 is at least THRESHOLD_2 (166) but below THRESHOLD_3 (204), so the result is
     * MODERATE.
     */
    private static Quality qualityForUtilisation(int utilisation) {
        if (utilisation < THRESHOLD_1) {
            return Quality.HIGHEST;
        } else if (utilisation < THRESHOLD_2) {
            return Quality.HIGH;
        } else if (utilisation < THRESHOLD_3) {
            return Quality.MODERATE;
        } else if (utilisation < THRESHOLD_4) {
            return Quality.LOW;
        } else {
            return Quality.LOWEST;
        }
    }
}

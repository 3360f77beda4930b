/*
 * Pins zxing's four mask penalty rules and its data mask bit with small matrices whose scores can
 * be worked by hand. The test sits in zxing's encoder package to reach the package-private
 * MaskUtil. matrix() copies rows with x as column and y as row, so one int row makes a one-row
 * matrix and one-element rows make a column.
 */
package com.google.zxing.qrcode.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MaskPenaltyTest {

    private static ByteMatrix matrix(int[][] rows) {
        ByteMatrix m = new ByteMatrix(rows[0].length, rows.length);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length; x++) {
                m.set(x, y, rows[y][x]);
            }
        }
        return m;
    }

    @Test
    public void runsOfFiveOrMoreCostThreePlusTheExcessBothWays() {
        // Six equal cells: 3 for the first five plus 1 for the sixth gives 4; the one-cell columns
        // add nothing.
        assertEquals(4, MaskUtil.applyMaskPenaltyRule1(matrix(new int[][]{{0, 0, 0, 0, 0, 0}})));
        assertEquals(0, MaskUtil.applyMaskPenaltyRule1(matrix(new int[][]{{0, 0, 0, 0, 1, 1, 1, 1}})));
        // Down a column five equal cells cost 3, so rule 1 is counted vertically too.
        assertEquals(3, MaskUtil.applyMaskPenaltyRule1(matrix(new int[][]{{1}, {1}, {1}, {1}, {1}})));
    }

    @Test
    public void eachTwoByTwoBlockOfOneColourCostsThree() {
        // A 3 by 3 block holds four overlapping 2 by 2 squares: 4 times 3 is 12.
        assertEquals(12, MaskUtil.applyMaskPenaltyRule2(matrix(new int[][]{{1, 1, 1}, {1, 1, 1}, {1, 1, 1}})));
        assertEquals(0, MaskUtil.applyMaskPenaltyRule2(matrix(new int[][]{{1, 0}, {0, 1}})));
    }

    @Test
    public void finderLikePatternNextToFourClearCellsCostsForty() {
        // The 1:1:3:1:1 pattern followed by four light cells counts once.
        assertEquals(40, MaskUtil.applyMaskPenaltyRule3(matrix(new int[][]{{1, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0}})));
        // Here the four light cells come before the pattern, which still costs 40.
        assertEquals(40, MaskUtil.applyMaskPenaltyRule3(matrix(new int[][]{{0, 0, 0, 0, 1, 0, 1, 1, 1, 0, 1, 1, 1, 1, 1}})));
        // With dark cells on both sides there is no light run of four, so nothing.
        assertEquals(0, MaskUtil.applyMaskPenaltyRule3(matrix(new int[][]{{1, 1, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 1, 1}})));
        // Seven cells leave no room for light cells, yet it costs 40, so cells beyond the edge
        // count as light.
        assertEquals(40, MaskUtil.applyMaskPenaltyRule3(matrix(new int[][]{{1}, {0}, {1}, {1}, {1}, {0}, {1}})));
    }

    @Test
    public void unbalancedDarkShareCostsTenPerFivePercentStep() {
        assertEquals(0, MaskUtil.applyMaskPenaltyRule4(matrix(new int[][]{{1, 0}, {0, 1}})));
        // One dark in four: |2·1 − 4|·10/4 = 5 steps, times 10 is 50.
        assertEquals(50, MaskUtil.applyMaskPenaltyRule4(matrix(new int[][]{{1, 0}, {0, 0}})));
        // Nineteen dark in twenty: |38 − 20|·10/20 = 9 steps, so 90.
        assertEquals(90, MaskUtil.applyMaskPenaltyRule4(matrix(new int[][]{{1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 0}})));
    }

    @Test
    public void maskPatternsPickTheirCells() {
        // Arguments are pattern, x, y; pattern 0 sets cells where x + y is even.
        assertTrue(MaskUtil.getDataMaskBit(0, 0, 0));
        assertFalse(MaskUtil.getDataMaskBit(0, 1, 0));
        // Pattern 1 looks at y alone, so y = 0 is set for any x.
        assertTrue(MaskUtil.getDataMaskBit(1, 1, 0));
        assertFalse(MaskUtil.getDataMaskBit(2, 1, 0));
        // Pattern 5 at x 3, y 2: product 6 is even and divisible by 3, so the cell is set.
        assertTrue(MaskUtil.getDataMaskBit(5, 3, 2));
        // Pattern 7 at (1,1): 1 mod 3 is 1, plus 0 for the even sum, is odd, so clear.
        assertFalse(MaskUtil.getDataMaskBit(7, 1, 1));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownMaskPatternIsRefused() {
        // Only patterns 0 to 7 exist.
        MaskUtil.getDataMaskBit(8, 0, 0);
    }
}

package com.google.zxing.b.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MaskPenaltyTest {

    private static b matrix(int[][] rows) {
        b m = new b(rows[0].length, rows.length);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length; x++) {
                m.a(x, y, rows[y][x]);
            }
        }
        return m;
    }

    @Test
    public void runsOfFiveOrMoreCostThreePlusTheExcessBothWays() {
        assertEquals(4, d.a(matrix(new int[][]{{0, 0, 0, 0, 0, 0}})));
        assertEquals(0, d.a(matrix(new int[][]{{0, 0, 0, 0, 1, 1, 1, 1}})));
        assertEquals(3, d.a(matrix(new int[][]{{1}, {1}, {1}, {1}, {1}})));
    }

    @Test
    public void eachTwoByTwoBlockOfOneColourCostsThree() {
        assertEquals(12, d.b(matrix(new int[][]{{1, 1, 1}, {1, 1, 1}, {1, 1, 1}})));
        assertEquals(0, d.b(matrix(new int[][]{{1, 0}, {0, 1}})));
    }

    @Test
    public void finderLikePatternNextToFourClearCellsCostsForty() {
        assertEquals(40, d.c(matrix(new int[][]{{1, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0}})));
        assertEquals(40, d.c(matrix(new int[][]{{0, 0, 0, 0, 1, 0, 1, 1, 1, 0, 1, 1, 1, 1, 1}})));
        assertEquals(0, d.c(matrix(new int[][]{{1, 1, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 1, 1}})));
        assertEquals(40, d.c(matrix(new int[][]{{1}, {0}, {1}, {1}, {1}, {0}, {1}})));
    }

    @Test
    public void unbalancedDarkShareCostsTenPerFivePercentStep() {
        assertEquals(0, d.d(matrix(new int[][]{{1, 0}, {0, 1}})));
        assertEquals(50, d.d(matrix(new int[][]{{1, 0}, {0, 0}})));
        assertEquals(90, d.d(matrix(new int[][]{{1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1, 1, 0}})));
    }

    @Test
    public void maskPatternsPickTheirCells() {
        assertTrue(d.a(0, 0, 0));
        assertFalse(d.a(0, 1, 0));
        assertTrue(d.a(1, 1, 0));
        assertFalse(d.a(2, 1, 0));
        assertTrue(d.a(5, 3, 2));
        assertFalse(d.a(7, 1, 1));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownMaskPatternIsRefused() {
        d.a(8, 0, 0);
    }
}

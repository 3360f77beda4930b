/*
 * Scores the matrix for the QR mask penalty rules and decides which cells each of the eight mask
 * patterns flips. Rule 1 counts long runs, rule 2 counts 2x2 blocks, rule 3 counts finder-like
 * patterns and rule 4 measures how far the share of set cells is from half. Each method scores
 * only the matrix it is given.
 */
package com.google.zxing.qrcode.encoder;

final class MaskUtil {

    // penalty for runs of five or more equal cells, horizontally and vertically
    static int applyMaskPenaltyRule1(ByteMatrix matrix) {
        return applyMaskPenaltyRule1Internal(matrix, true) + applyMaskPenaltyRule1Internal(matrix, false);
    }

    // penalty for each 2x2 block of equal cells
    static int applyMaskPenaltyRule2(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;
        for (int y = 0; y < height - 1; ++y) {
            byte[] arrayY = array[y];
            for (int x = 0; x < width - 1; ++x) {
                byte value = arrayY[x];
                // Overlapping blocks count separately: a 3x3 area of one value holds four 2x2
                // blocks, so it scores 12.
                if (value == arrayY[x + 1] &&
                        value == array[y + 1][x] &&
                        value == array[y + 1][x + 1]) {
                    penalty++;
                }
            }
        }
        return 3 * penalty;
    }

    // penalty for 1:1:3:1:1 patterns with four clear cells on either side
    static int applyMaskPenaltyRule3(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] arrayX = array[y];
                // Matches 1,0,1,1,1,0,1 starting at x, with four clear cells before or after it.
                // Cells past the edge count as clear, so the pattern at the very start of a row
                // always scores.
                if (x + 6 < width &&
                        arrayX[x] == 1 &&
                        arrayX[x + 1] == 0 &&
                        arrayX[x + 2] == 1 &&
                        arrayX[x + 3] == 1 &&
                        arrayX[x + 4] == 1 &&
                        arrayX[x + 5] == 0 &&
                        arrayX[x + 6] == 1 &&
                        (isWhiteHorizontal(arrayX, x - 4, x) ||
                                isWhiteHorizontal(arrayX, x + 7, x + 11))) {
                    penalty++;
                }
                if (y + 6 < height &&
                        array[y][x] == 1 &&
                        array[y + 1][x] == 0 &&
                        array[y + 2][x] == 1 &&
                        array[y + 3][x] == 1 &&
                        array[y + 4][x] == 1 &&
                        array[y + 5][x] == 0 &&
                        array[y + 6][x] == 1 &&
                        (isWhiteVertical(array, x, y - 4, y) ||
                                isWhiteVertical(array, x, y + 7, y + 11))) {
                    penalty++;
                }
            }
        }
        return penalty * 40;
    }

    // true if no cell of the row in [from, to) is set
    private static boolean isWhiteHorizontal(byte[] arrayX, int from, int to) {
        // Clamping to the row means an empty range, for example at x = 0, counts as clear.
        from = Math.max(from, 0);
        to = Math.min(to, arrayX.length);
        for (int i = from; i < to; ++i) {
            if (arrayX[i] == 1) {
                return false;
            }
        }
        return true;
    }

    // true if no cell of column x in rows [from, to) is set
    private static boolean isWhiteVertical(byte[][] array, int x, int from, int to) {
        from = Math.max(from, 0);
        to = Math.min(to, array.length);
        for (int i = from; i < to; ++i) {
            if (array[i][x] == 1) {
                return false;
            }
        }
        return true;
    }

    // penalty for an unbalanced share of set cells
    static int applyMaskPenaltyRule4(ByteMatrix matrix) {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int bdata = 0;
        for (int y = 0; y < height; ++y) {
            byte[] arrayY = array[y];
            for (int x = 0; x < width; ++x) {
                if (arrayY[x] == 1) {
                    bdata++;
                }
            }
        }
        int bdataSize = matrix.getHeight() * matrix.getWidth();
        // For 441 cells with 250 set: |500 - 441| = 59, 59 * 10 / 441 = 1 by integer division, so
        // the penalty is 10. Exactly half set scores 0.
        int blocTest = Math.abs((bdata << 1) - bdataSize) * 10 / bdataSize;
        return blocTest * 10;
    }

    /**
     * Returns true for the cells the pattern flips. Mask 0 at x = 2, y = 1 gives 3 & 1 = 1, so
     * false. Mask 5 at x = 2, y = 3 gives 6, then 0 + 0, so true. Any pattern outside 0 to 7
     * throws.
     */
    static boolean getDataMaskBit(int maskPattern, int x, int y) {
        int intermediate;
        switch (maskPattern) {
            case 0: intermediate = (y + x) & 0x1; break;
            case 1: intermediate = y & 0x1; break;
            case 2: intermediate = x % 3; break;
            case 3: intermediate = (y + x) % 3; break;
            case 4: intermediate = (y / 2 + x / 3) & 0x1; break;
            case 5: intermediate = y * x; intermediate = (intermediate & 0x1) + (intermediate % 3); break;
            case 6: intermediate = y * x; intermediate = ((intermediate & 0x1) + (intermediate % 3)) & 0x1; break;
            case 7: intermediate = ((y * x) % 3) + ((y + x) & 0x1); intermediate = (intermediate & 0x1); break;
            default: throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }
        return intermediate == 0;
    }

    private static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean horizontal) {
        int iLimit = horizontal ? matrix.getHeight() : matrix.getWidth();
        int jLimit = horizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getArray();
        int result = 0;
        for (int i = 0; i < iLimit; i++) {
            int numSame = 0;
            // Starting with -1 makes the first cell always begin a new run, as long as cells hold
            // 0 or 1.
            byte last = -1;
            for (int j = 0; j < jLimit; j++) {
                byte val = horizontal ? array[i][j] : array[j][i];
                if (val == last) {
                    numSame++;
                } else {
                    if (numSame >= 5) {
                        // A run of 5 adds 3 and each further cell adds 1, so a run of 7 adds 5.
                        result += 3 + (numSame - 5);
                    }
                    numSame = 1;
                    last = val;
                }
            }
            // Scores a run that reaches the end of the line, which the loop above never closes.
            if (numSame >= 5) {
                result += 3 + (numSame - 5);
            }
        }
        return result;
    }
}

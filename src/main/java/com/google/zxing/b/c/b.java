package com.google.zxing.b.c;

import java.util.Arrays;

public final class b {

    private final byte[][] a;
    private final int b;
    private final int c;

    public b(int width, int height) {
        a = new byte[height][width];
        this.b = width;
        this.c = height;
    }

    public int a() {
        return c;
    }

    public int b() {
        return b;
    }

    public byte a(int x, int y) {
        return a[y][x];
    }

    public byte[][] c() {
        return a;
    }

    public void a(int x, int y, int value) {
        a[y][x] = (byte) value;
    }

    public void a(int x, int y, boolean value) {
        a[y][x] = (byte) (value ? 1 : 0);
    }

    public void a(byte value) {
        for (byte[] aByte : a) {
            Arrays.fill(aByte, value);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(2 * b * c + 2);
        for (int y = 0; y < c; ++y) {
            byte[] bytesY = a[y];
            for (int x = 0; x < b; ++x) {
                switch (bytesY[x]) {
                    case 0:
                        result.append(" 0");
                        break;
                    case 1:
                        result.append(" 1");
                        break;
                    default:
                        result.append("  ");
                        break;
                }
            }
            result.append('\n');
        }
        return result.toString();
    }
}

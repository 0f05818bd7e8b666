/**
 * Holds one level's arrays under short names. create allocates most of them at fixed lengths and
 * narrows width and height to bytes, so 200 becomes -56. m and layers get only their outer arrays,
 * and their rows stay null until filled.
 */
public final class LevelData{

    byte w;
    byte h;
    byte[] d0;
    byte[] d1;
    byte[] d2;
    byte[] d3;
    byte[][] layers;
    byte state;
    short[] s0;
    short[] s1;
    short[] s2;
    short[][] m;
    short[][] aiDatas;
    short[] s3;
    short[] s4;
    int[] xs;
    int[] values;

    public static LevelData create(int w, int h) {
        LevelData data = new LevelData();
        data.values = new int[15];
        data.aiDatas = new short[6][11];
        data.d3 = new byte[1];
        data.s0 = new short[1];
        data.d1 = new byte[17];
        data.w = (byte) w;
        data.h = (byte) h;
        data.s2 = new short[3];
        data.s1 = new short[3];
        data.d0 = new byte[8];
        data.d2 = new byte[8];
        data.s4 = new short[60];
        data.s3 = new short[2];
        data.m = new short[6][];
        data.layers = new byte[10][];
        data.xs = new int[10];
        return data;
    }

    /**
     * Writes slot 2 of the 8-byte d2, narrowing the value to a byte.
     */
    public final void setD2Entry(int value) {
        d2[2] = (byte) value;
    }

    /**
     * The cast back to byte keeps -128 as -128, because Math.abs gives 128, which wraps.
     */
    public final byte getAbsD3() {
        return (byte) Math.abs(d3[0]);
    }
}

/**
 * 16.16 fixed-point helpers. mul and div use a 64-bit intermediate to keep the 16 fraction bits,
 * so fromInt(3) is 196608 and mul(fromInt(3), fromInt(2)) is fromInt(6).
 */
public final class Fixed {
    public static final int toInt(int x) {
        return x >> 16;
    }
        
    public static final int fromInt(int x) {
        return x << 16;
    }
        
    public static final int mul(int a, int b) {
        long c = (long) a * b;
        return (int) (c >> 16);
    }
        
    public static final int div(int a, int b) {
        long c = ((long) a) << 32;
        c /= b;
        return (int) (c >> 16);
    }

}

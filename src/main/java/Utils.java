import java.util.Random;

public final class Utils {

    private static final Random random = new Random();

    public Utils() {
    }

    /**
     * A random int from min up to max, max excluded.
     */
    public static int randomInRange(int min, int max) {
        // max must exceed min, because nextInt throws on a bound of 0 or less. (2, 5) gives 2, 3
        // or 4.
        return min + random.nextInt(max - min);
    }

}

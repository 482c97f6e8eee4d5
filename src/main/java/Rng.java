import java.util.Random;

public final class Rng {

    private static final Random random = new Random();

    // A whole number from 0 to n - 1.
    public static int next(final int n) {
        return random.nextInt(n);
    }
}

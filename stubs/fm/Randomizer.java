// Stand-in for the maker's core library (package fm): a random source.
package fm;

import java.util.Random;

public class Randomizer {
    private final Random _random = new Random();

    public Randomizer() {
    }

    public int next(int maxExclusive) {
        return _random.nextInt(maxExclusive);
    }

    public int next(int minInclusive, int maxExclusive) {
        return minInclusive + _random.nextInt(maxExclusive - minInclusive);
    }
}

/*
 * A mutable pair of two values with null-aware equality and hashing; OAuthSigner reads request
 * query parameters as Pair<String, String>.
 */
package unnamed;

public final class Pair<A, B> {
    public A first;
    public B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final String toString() {
        return "Pair[" + this.first + "," + this.second + "]";
    }

    private static boolean objectsEqual(Object a, Object b) {
        return (a == null && b == null) || (a != null && a.equals(b));
    }

    @Override
    public final boolean equals(Object other) {
        // Any Pair compares equal when both slots match, with two nulls counting as equal,
        // whatever its type arguments.
        return (other instanceof Pair) && objectsEqual(this.first, ((Pair) other).first) && objectsEqual(this.second, ((Pair) other).second);
    }

    public final int hashCode() {
        // Hashes 3 and 5 give 3*17+5 = 56; a null first with second hash 5 gives 6, and a null
        // second with first hash 3 gives 5.
        if (this.first == null) {
            if (this.second == null) {
                return 0;
            }
            return this.second.hashCode() + 1;
        } else if (this.second == null) {
            return this.first.hashCode() + 2;
        } else {
            return (this.first.hashCode() * 17) + this.second.hashCode();
        }
    }
}
